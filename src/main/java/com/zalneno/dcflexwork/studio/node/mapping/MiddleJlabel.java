/*
 * A Swing panel that is both a drag source and a drop target in the mapping view. It hands gesture
 * recognition and drops to MappedManager, with itself as the component. The source of a drag is
 * kept in static fields, so every instance shares it, including whichever panel receives the drop.
 * The target, names, id, position and foreach flags belong to each instance. The listener
 * callbacks other than drop and dragGestureRecognized are empty.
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

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class MiddleJlabel extends JPanel implements DragGestureListener,
		DragSourceListener, DropTargetListener {
	
	
	private int id;
	/**
	 * Coordinates read and written through getx/setx and gety/sety; they are package-private, so
	 * classes in this package can also reach them directly.
	 */
	int x1,y1;

	// 拖动源节点
	private static DefaultMutableTreeNode sourceNode;
	
	/**
	 * Static like sourceNode: setting it from any panel replaces the value every panel sees, so it
	 * holds only the most recent drag source.
	 */
	private static MiddleJlabel  sourceNode1;
	// 拖动目标节点
	private DefaultMutableTreeNode targetNode;
	/**
	 * Per instance, unlike the source fields, so each panel keeps its own target.
	 */
	private MiddleJlabel targetNode1;
	

	
	
	
	// 定义拖动源
	private DragSource dragSource;

	// 定义拖动目标
	private DropTarget dropTarget;
	
	//定义目标节点名称
	private String targetName;
	
	//定义源节点名称
	private String sourceName;
	
	//用户是否是foreach算子 
	private boolean isForEach;
	
	/**
	 * Written only through setIsForeachParentt.
	 */
	private boolean isForeachParent;
	

	public boolean isForeachParent() {
		return isForeachParent;
	}

	public void setIsForeachParentt(boolean isParent) {
		this.isForeachParent = isParent;
	}
	public boolean isForEach() {
		return isForEach;
	}

	public void setForEach(boolean isForEach) {
		this.isForEach = isForEach;
	}

	public DropAction getDropAction() {
		return dropAction;
	}

	public void setDropAction(DropAction dropAction) {
		this.dropAction = dropAction;
	}

	// 定义动作（映射、子级映射、删除）
	private DropAction dropAction;

	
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
		this.dropTarget = dropTarget;
		// Also registers the target on the panel itself, so AWT delivers drop events to it; the
		// field keeps the reference for getDropTarget.
		super.setDropTarget(dropTarget);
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
	public void drop(DropTargetDropEvent dge) {
		// All drop handling lives in MappedManager; passing this identifies the panel that
		// received the drop.
		MappedManager.drop(dge,this);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
	}

	public void dragEnter(DragSourceDragEvent event) {
	}

	public void dragExit(DragSourceEvent event) {
	}

	public void dragOver(DragSourceDragEvent event) {
	}

	public void dropActionChanged(DragSourceDragEvent event) {
	}

	public void dragDropEnd(DragSourceDropEvent event) {
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		// Starts a drag through MappedManager, which receives this panel as the source.
		MappedManager.dragGestureRecognized(dge, this);
	}
	
	/**
	 * @return sourceNode
	 */
	public static DefaultMutableTreeNode getSourceNode() {
		return sourceNode;
	}

	/**
	 * @param sourceNode 要设置的 sourceNode
	 */
	public static void setSourceNode(DefaultMutableTreeNode sourceNode) {
		// Static setter: the value is returned by getSourceNode from any instance until it is
		// replaced.
		MiddleJlabel.sourceNode = sourceNode;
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
		MiddleJlabel.sourceNode1 = sourceNode1;
	}
	/**
	 * @return targetNode
	 */
	public DefaultMutableTreeNode getTargetNode() {
		return targetNode;
	}

	/**
	 * @param targetNode 要设置的 targetNode
	 */
	public void setTargetNode(DefaultMutableTreeNode targetNode) {
		this.targetNode = targetNode;
	}

	
	/**
	 * @return targetNode1
	 */
	public MiddleJlabel getTargetNode1() {
		return targetNode1;
	}

	/**
	 * @param targetNode1 要设置的 targetNode1
	 */
	public void setTargetNode1(MiddleJlabel targetNode1) {
		this.targetNode1 = targetNode1;
	}

	/**
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id 要设置的 id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return x1
	 */
	public int getx() {
		return x1;
	}

	/**
	 * @param x 要设置的 x1
	 */
	public void setx(int x) {
		this.x1 = x;
	}

	/**
	 * @return y1
	 */
	public int gety() {
		return y1;
	}

	/**
	 * @param y 要设置的 y1
	 */
	public void sety(int y) {
		this.y1 = y;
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

	
}
