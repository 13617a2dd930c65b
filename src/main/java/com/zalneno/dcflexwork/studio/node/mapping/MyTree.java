/*
 * A JTree that is both a drag source and a drop target in the mapping view. It delegates gesture
 * recognition and drops to the static MappedManager methods, with itself as argument. The dragged
 * node and a MiddleJlabel source are held in static fields of this class. These are separate from
 * MiddleJlabel's static fields of the same names, so code must read the class that was set. The
 * other listener callbacks do nothing.
 */
package com.zalneno.dcflexwork.studio.node.mapping;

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
 * 树型拖放源和目标
 */
public class MyTree extends JTree implements DragGestureListener,
		DragSourceListener, DropTargetListener {

	// 拖动源节点
	private static DefaultMutableTreeNode sourceNode;
	// 拖动目标节点
	private DefaultMutableTreeNode targetNode;
	
	/**
	 * Has the same name as MiddleJlabel.sourceNode1 but is a different variable; setting one does
	 * not change the other.
	 */
	private static MiddleJlabel  sourceNode1;
	// 定义拖动源
	private DragSource dragSource;

	// 定义拖动目标
	private DropTarget dropTarget;

	// 定义动作（映射、子级映射、删除）
	private DropAction dropAction;

	//拖放操作的管理类
	private MappedManager treeManager;
	
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Hands the gesture to MappedManager, passing this tree as the drag origin.
		MappedManager.dragGestureRecognized(dge,this);
	}

	/**
	 * @return 拖动源拖动的节点
	 */
	public static TreeNode getSourceNode() {
		// Returned as TreeNode though stored as DefaultMutableTreeNode; callers that need the
		// mutable API must cast.
		return sourceNode;
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent event) {
	}

	@Override
	public void dragEnter(DragSourceDragEvent event) {
	}

	@Override
	public void dragExit(DragSourceEvent event) {
	}

	@Override
	public void dragOver(DragSourceDragEvent event) {
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent node) {
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
	}

	@Override
	public void dragExit(DropTargetEvent event) {
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Drops onto the tree are processed by MappedManager, which receives this tree.
		MappedManager.drop(dtde,this);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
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
		// Registers the target with the JTree so AWT routes drop events to it, then keeps the
		// reference for getDropTarget.
		super.setDropTarget(dropTarget);
		this.dropTarget = dropTarget;
	}

	public MappedManager getTreeManager() {
		return treeManager;
	}

	public void setTreeManager(MappedManager treeManager) {
		this.treeManager = treeManager;
	}
	
	/**
	 * @param sourceNode 要设置的 sourceNode
	 */
	public static void setSourceNode(DefaultMutableTreeNode sourceNode) {
		// Static, so the node set here is what every MyTree instance returns from getSourceNode.
		MyTree.sourceNode = sourceNode;
	}

	/**
	 * @param targetNode 要设置的 targetNode
	 */
	public void setTargetNode(DefaultMutableTreeNode targetNode) {
		this.targetNode = targetNode;
	}

	
	/**
	 * @return sourceNode1
	 */
	public static MiddleJlabel getSourceNode1() {
		return sourceNode1;
	}

	/**
	 * @param sourceNode1 要设置的 sourceNode1
	 */
	public static void setSourceNode1(MiddleJlabel sourceNode1) {
		MyTree.sourceNode1 = sourceNode1;
	}

}
