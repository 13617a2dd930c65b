/*
 * Panel that is both a drag source and a drop target in the mapping editor; gesture recognition
 * and drops are handed to static MappedManager methods together with this panel, and the other
 * drag callbacks do nothing. The drag source is kept in static fields shared by every instance, so
 * only one pending source exists at a time. The drop target and the mapping data (id, stored
 * position, field names, for-each flags) are kept per instance.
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

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * @desc 装配式的节点
 * 
 **/
public class MiddleJlabel  extends JPanel implements DragGestureListener, DragSourceListener, DropTargetListener{
	private int id ;
	int x1;
	int y1;
	
	/**
	 * Static, so whichever instance gets the drop can read what another instance stored; these are
	 * separate from MyTree's static fields of the same names.
	 */
	private static DefaultMutableTreeNode sourceNode;
	private static MiddleJlabel sourceNode1;
	private DefaultMutableTreeNode targetNode;
	private MiddleJlabel targetNode1;
	private DragSource dragSource;
	private DropTarget dropTarget;
	private String targetName;// 目标field名称 或者 xpath
	private String sourceName; // 原始的field 名称
	private boolean isForEach ;
	private boolean isForeachParent;//forach的父节点不执行复杂映射fork功能
	public boolean isForeachParent() {
	
		return isForeachParent;
	}
	/**
	 * The setter name has a doubled t, so it does not form a bean property pair with
	 * isForeachParent.
	 */
	public void setIsForeachParentt(boolean isParent) {
	
		this.isForeachParent = isParent;
	}
	public boolean isForEach() {
		return isForEach;
	}
	public void setForEach(boolean isForEach) {
		this.isForEach = isForEach;
	}

	private DropAction dropAction;
	public DropAction getDropAction() {
			return dropAction;
		}
	public void setDropAction(DropAction dropAction) {
		this.dropAction = dropAction;
	}

	public DragSource getDragSource ()
	{
	return dragSource;
	}

	public void setDragSource (DragSource ds)
	{
	dragSource = ds;
	}

	public DropTarget getDropTarget()
	{
	return dropTarget;
	}

	public void setDropTarget(DropTarget dt)
	{
	// The superclass call attaches dt to the component so AWT delivers drop events here; the field
	// keeps it for the getter.
	super.setDropTarget(dt);
	dropTarget = dt;
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		// Passes this so the manager knows which panel started the drag.
		MappedManager.dragGestureRecognized(dge,this);
		
	}

	/**
	 * Empty bodies are kept only because the listener interfaces require every method.
	 */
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

	public void drop(DropTargetDropEvent dge) {
		// Passes this as the receiving panel.
		MappedManager.drop(dge,this);
		
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		
		
	}
	public static DefaultMutableTreeNode getSourceNode() {
		return sourceNode;
	}
	public static void setSourceNode(DefaultMutableTreeNode sourceNode) {
		MiddleJlabel.sourceNode = sourceNode;
	}
	public static MiddleJlabel getSourceNode1() {
		return sourceNode1;
	}
	public static void setSourceNode1(MiddleJlabel sourceNode1) {
		MiddleJlabel.sourceNode1 = sourceNode1;
	}
	public DefaultMutableTreeNode getTargetNode() {
		return targetNode;
	}
	public void setTargetNode(DefaultMutableTreeNode targetNode) {
		this.targetNode = targetNode;
	}
	public MiddleJlabel getTargetNode1() {
		return targetNode1;
	}
	public void setTargetNode1(MiddleJlabel targetNode1) {
		this.targetNode1 = targetNode1;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * x1 and y1 are plain fields, independent of the component's real location returned by getX
	 * and getY.
	 */
	public int getx() {
		return x1;
	}
	public void setx(int x) {
		this.x1 = x;
	}
	public int gety() {
		return y1;
	}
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
