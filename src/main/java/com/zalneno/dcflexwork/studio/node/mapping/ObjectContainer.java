/*
 * Pairs two untyped lists, nodeList and tranList. It stores the references given to the
 * constructor or setters without copying, so changes to those lists show through the getters.
 */
package com.zalneno.dcflexwork.studio.node.mapping;

import java.util.List;

public class ObjectContainer {

	private List nodeList;

	private List tranList;
	
	public ObjectContainer(List nodeList,List tranList)
	{
		this.nodeList=nodeList;
		this.tranList=tranList;
	}
	 
	public List getNodeList() {
		return nodeList;
	}

	public void setNodeList(List nodeList) {
		this.nodeList = nodeList;
	}

	public List getTranList() {
		return tranList;
	}

	public void setTranList(List tranList) {
		this.tranList = tranList;
	}

}
