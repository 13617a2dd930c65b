/*
 * Pairs a node list with a transformation list so both can be passed as one value; the setters and
 * constructor keep the given list references.
 */
package com.dc.esb.monitor.mapping.gui;

import java.util.List;

public class ObjectContainer {
	//用来传逻辑数据
	
	public ObjectContainer(List nodeList ,List tranList ){
		this.nodeList = nodeList;
		this.tranList =tranList;
	}
	private List nodeList ;	//只包含节点的集合,没有顺序区分
	private List tranList;	//只包含变换的集合, 没有顺序区分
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
