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

import javax.swing.JButton;

/**
 * The link area of a middle label: a drag starting on it or a drop onto it goes to the
 * MappedManager, like MiddleJlabel's own; the drop action is run with the label it sits in.
 */
public class DragButton extends JButton implements DragGestureListener, DragSourceListener, DropTargetListener {
    private static final long serialVersionUID = 1L;

    /**
     * Only held here. Nothing in this class creates or registers them, so the button receives drag
     * events only once it is attached as their listener.
     */
    private DragSource dragSource;
    private DropTarget dropTarget;
    private DropAction dropAction;

    public void dragGestureRecognized(DragGestureEvent dge) {
        // The manager gets this button as the drag source. The start and drop logic lives only
        // there.
        MappedManager.dragGestureRecognized(dge, this);
    }

    public void drop(DropTargetDropEvent dtde) {
        MappedManager.drop(dtde, this);
    }

    /**
     * No feedback while dragging: only the gesture and the drop are acted on.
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

    public void dropActionChanged(DropTargetDragEvent dtde) {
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
        this.dropTarget = dropTarget;
    }

    public DropAction getDropAction() {
        return dropAction;
    }

    public void setDropAction(DropAction dropAction) {
        this.dropAction = dropAction;
    }
}
