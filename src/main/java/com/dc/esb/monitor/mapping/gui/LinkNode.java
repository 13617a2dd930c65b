/*
 * Holds the two ends of one link as plain data with getters and setters. Each end may be a Swing
 * TreeNode, a MiddleJlabel or a String name. Each constructor with arguments fills one source
 * field and one target field and leaves the rest null. A boolean flag is stored alongside the ends
 * and returned unchanged.
 */
package com.dc.esb.monitor.mapping.gui;

import javax.swing.tree.TreeNode;

public class LinkNode {
	/**
	 * Package-private, so code in the same package can read or write it directly as well as
	 * through the accessors.
	 */
	boolean tree_panel_flag=false;
	private TreeNode sourceNode=null;
	private TreeNode targetNode=null;
	private MiddleJlabel sourceNode1=null;
	private MiddleJlabel targetNode1=null;
	private String targetName;
	private String sourceName;
	
	/**
	 * Leaves every end null and the flag false, so the ends must then be filled through the
	 * setters.
	 */
	public LinkNode() {
	}
	public LinkNode(TreeNode srcNode,MiddleJlabel tagNode1,boolean tree_panel_flag) {
		sourceNode=srcNode;
		targetNode1=tagNode1;
		this.tree_panel_flag=tree_panel_flag;
	}
	public LinkNode(String sourceName,MiddleJlabel tagNode1,boolean tree_panel_flag) {
		this.sourceName=sourceName;
		targetNode1=tagNode1;
		this.tree_panel_flag=tree_panel_flag;
	}
	public LinkNode(MiddleJlabel srcNode1, String targetName, boolean tree_panel_flag) {
		this.sourceNode1=srcNode1;
		this.targetName=targetName;
		this.tree_panel_flag=tree_panel_flag;
	}
    public String getTargetName() {
        return targetName;
    }
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }
    public String getSourceName() {
        return sourceName;
    }
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
    /**
     * Mirror of the TreeNode-source constructor, pairing a MiddleJlabel source with a TreeNode
     * target.
     */
    public LinkNode(MiddleJlabel srcNode1,TreeNode tagNode,boolean tree_panel_flag) {
		sourceNode1=srcNode1;
		targetNode=tagNode;
		this.tree_panel_flag=tree_panel_flag;
	}
	public TreeNode getSourceNode() {
		return sourceNode;
	}
	public void setSourceNode(TreeNode sourceNode) {
		this.sourceNode = sourceNode;
	}
	public TreeNode getTargetNode() {
		return targetNode;
	}
	public void setTargetNode(TreeNode targetNode) {
		this.targetNode = targetNode;
	}
	public boolean isTree_panel_flag() {
		return tree_panel_flag;
	}
	public MiddleJlabel getSourceNode1() {
		return sourceNode1;
	}
	public void setSourceNode1(MiddleJlabel sourceNode1) {
		this.sourceNode1 = sourceNode1;
	}
	public MiddleJlabel getTargetNode1() {
		return targetNode1;
	}
	public void setTargetNode1(MiddleJlabel targetNode1) {
		this.targetNode1 = targetNode1;
	}
	public void setTree_panel_flag(boolean tree_panel_flag) {
		this.tree_panel_flag = tree_panel_flag;
	}
	
}
