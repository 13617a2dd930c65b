/*
 * JTree that is both a drag source and a drop target, forwarding gesture recognition and drops,
 * with itself as the component, to the MappedManager set through setTreeManager. The other drag
 * callbacks do nothing. The source fields are static and shared by every tree, and they are
 * separate from MiddleJlabel's fields of the same names. setTreeManager must be called before the
 * first drag or drop, or those calls hit a null manager.
 */
package com.dc.esb.monitor.mapping.gui;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * 一个支持拖放接口的树
 *
 */
public  class MyTree extends JTree implements DragGestureListener, DragSourceListener, DropTargetListener{
	/**
	 * Static, so a drop on one tree can read the source set during a drag from another tree.
	 */
	private static DefaultMutableTreeNode sourceNode;
	private DefaultMutableTreeNode targetNode;
	private static MiddleJlabel sourceNode1;
	
	private DragSource dragSource;
	private DropTarget dropTarget;
	private DropAction dropAction;
	private MappedManager treeManager;
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Throws NullPointerException if setTreeManager has not been called.
		treeManager.dragGestureRecognized(dge,this);
		
	}
	/**
	 * Stored as DefaultMutableTreeNode but returned as TreeNode, so callers must cast to use the
	 * mutable methods.
	 */
	public static TreeNode getSourceNode() {

		return sourceNode;
	}
	public void dragDropEnd(DragSourceDropEvent dsde) {
		
	}
	public void dragEnter(DragSourceDragEvent dsde) {
		
	}
	public void dragExit(DragSourceEvent dse) {
		
	}
	public void dragOver(DragSourceDragEvent dsde) {
		
	}
	public void dropActionChanged(DragSourceDragEvent dsde) {
		
	}
	public void dragEnter(DropTargetDragEvent dtde) {
		
	}
	public void dragExit(DropTargetEvent dte) {
		
	}
	public void dragOver(DropTargetDragEvent dtde) {
		
	}
	public void drop(DropTargetDropEvent dtde) {
		treeManager.drop(dtde,this);
		
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {
		
	}
	
		public TreeNode getTargetNode() {
			return targetNode;
		}
	public DropAction getDropAction() {
		return dropAction;
	}
	public void setDropAction(DropAction dropAction) {
		this.dropAction = dropAction;
	}
	public DragSource getDragSource() {
		return dragSource;
	}
	public void setDragSource(DragSource dragSource) {
		this.dragSource = dragSource;
	}
	public DropTarget getDropTarget() {
		return dropTarget;
	}
	public void setDropTarget(DropTarget dropTarget) {
		// Attaches the target to the component so drops are delivered, and keeps it for
		// getDropTarget.
		super.setDropTarget(dropTarget);
		this.dropTarget = dropTarget;
	}
	public MappedManager getTreeManager() {
		return treeManager;
	}
	public void setTreeManager(MappedManager treeManager) {
		this.treeManager = treeManager;
	}
	public static void setSourceNode(DefaultMutableTreeNode sourceNode) {
		MyTree.sourceNode = sourceNode;
	}
	public void setTargetNode(DefaultMutableTreeNode targetNode) {
		this.targetNode = targetNode;
	}
	public static MiddleJlabel getSourceNode1() {
		return sourceNode1;
	}
	public static void setSourceNode1(MiddleJlabel sourceNode1) {
		MyTree.sourceNode1 = sourceNode1;
	}

}
