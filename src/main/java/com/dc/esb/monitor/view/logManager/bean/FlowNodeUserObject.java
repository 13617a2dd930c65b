/*
 * Wraps a FlowNode for a Swing tree node through NodeUserObject, using the FlowNode's name as the
 * label and carrying a checked flag; setNode must be called before getLabel, which reads the
 * node's name.
 */
package com.dc.esb.monitor.view.logManager.bean;

import com.dc.esb.monitor.view.metadataMng.NodeUserObject;

import javax.swing.tree.DefaultMutableTreeNode;

public class FlowNodeUserObject extends NodeUserObject {
	
	private boolean ischeck;
	
	private FlowNode node;

	public FlowNodeUserObject(DefaultMutableTreeNode defaultMutableTreeNode) {
		super(defaultMutableTreeNode);
	}

	public String getLabel() {
		return this.node.getNodeName();
	}

	public FlowNode getNode() {
		return node;
	}

	public void setNode(FlowNode node) {
		this.node = node;
	}

	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
	

}
