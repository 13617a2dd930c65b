/*
 * Holds the local variables of one proxy node during execution and mirrors each one into the
 * attached TrackNode. setTrackNode must be called before addLocalVariable, because adding a
 * variable also writes to the track node.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.proxyservice.explainengine.impl.proxyengines.TrackNode;
import com.dc.esb.proxyservice.explainengine.interfaces.IProxyNode;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行期栈帧，类似于Java方法执行是的栈帧容器
 *
 */
public class StackFrame {
	private Map<String, Object> localVariable = new HashMap<String, Object>();
	private IProxyNode node;
	private TrackNode trackNode;
	
	public StackFrame(IProxyNode node){
		this.node = node;
	}
	
	public void setTrackNode(TrackNode trackNode) {
		this.trackNode = trackNode;
		// For condition headers, attaching the track node also records the stored condition
		// expression as the "express" variable.
		if(node.getNodeName().equalsIgnoreCase("myHeader")){
			this.addLocalVariable("express", node.getProperty("express"));
		}
	}
	
	public TrackNode getTrackNode(){
		return this.trackNode;
	}
	
	public void addLocalVariable(String name, Object variable){
		this.localVariable.put(name, variable);
		this.trackNode.addVariable(name, variable);
	}
	
	public Object getLocalVariable(String name){
		return this.localVariable.get(name);
	}
	
	public IProxyNode getProxyNode(){
		return this.node;
	}
}
