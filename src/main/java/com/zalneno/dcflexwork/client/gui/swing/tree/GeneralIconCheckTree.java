/*
 * An abstract check-box tree over CheckTreeNode whose user objects are IconData holding a
 * TreeNodeDataWrapper, which carries a type and a data container matched as DataInfo. setRootNode
 * must come first: it builds the DefaultTreeModel that insertNodeInto and removeNodeFromParent
 * use, and the search and clear methods start from its root. Subclasses create nodes and handle
 * left or middle button releases in showLeftSelect. setTreeNode_set flips a node's check, passes
 * the new state to every descendant and, when unchecking, clears every ancestor; getCheckNodeData
 * gathers the DataInfo of checked descendants, optionally filtered by type.
 */
package com.zalneno.dcflexwork.client.gui.swing.tree;

import com.zalneno.dcflexwork.common.GlobalResource;
import com.zalneno.dcflexwork.offline.engineInfo.DataInfo;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class  GeneralIconCheckTree  extends JTree  implements MouseListener
{
	// Variables
	private CheckTreeNode m_treenodeRoot = null;
	private DefaultTreeModel m_treeModel = null;

	// Constructor
	public GeneralIconCheckTree()
	{
		super();
		setCellRenderer(new IconCheckDefaultTreeCellRenderer());
		setFont(GlobalResource.DEFAULT_FONT);
		// The tree listens to its own mouse events so that button releases reach showLeftSelect.
		this.addMouseListener(this);
	}

	// Method should be overrided.
	public	abstract	CheckTreeNode	creatProcessTreeNode();
	public  abstract  void showLeftSelect(MouseEvent inEvent);

	// Basic methods
	public void setRootNode(CheckTreeNode root)
	{
		m_treenodeRoot = root;
		// Each call makes a new model, so nodes added under an earlier root no longer appear.
		m_treeModel    = new DefaultTreeModel(m_treenodeRoot);
		setModel(m_treeModel);
	}

	public CheckTreeNode getRootNode()
	{
		return m_treenodeRoot;
	}

	public void insertNodeInto(CheckTreeNode childNode,CheckTreeNode parentNode,int nInsertPos)
	{
		// Inserting through the model fires the event that updates the view; m_treeModel is set
		// only by setRootNode, which must come first.
		m_treeModel.insertNodeInto(childNode, parentNode, nInsertPos);
	}

	public void removeNodeFromParent(CheckTreeNode childNode)
	{
		m_treeModel.removeNodeFromParent(childNode);
	}

	public CheckTreeNode getSelectTreeNode()
	{
		// Returns null when nothing is selected; the cast needs every node to be a CheckTreeNode.
		return (CheckTreeNode)getLastSelectedPathComponent();
	}

	public boolean setSelectTreeNode(String strSelName, int nSelType)
	{
		// When no node matches, false is returned and the selection is left as it was.
		CheckTreeNode node = getTreeNode(m_treenodeRoot, strSelName, nSelType);
		if (node != null)
		{
			setSelectionPath(new TreePath(node.getPath()));
			repaint();
			return true;
		}
		return false;
	}


	public void setTreeNode_set(int row)
	{
		TreePath otreePath = getSelectionPath();
		if (otreePath == null )
			return;
		CheckTreeNode objNode = null;
		// The flip happens only when the node at row is also the selected node; with no selection
		// or row -1 nothing changes.
		if (row != -1 )	{
			TreePath path = getPathForRow(row);
			objNode = (CheckTreeNode)path.getLastPathComponent();
			Object objPath = otreePath.getLastPathComponent();
			if (objPath != null) {
				CheckTreeNode otreeCheckNode = (CheckTreeNode)objPath;
				if (objNode.equals(otreeCheckNode)) {
					boolean bCheckBox = otreeCheckNode.isChecked();
					otreeCheckNode.setChecked(!bCheckBox);
					// bCheckBox is the state before the flip, so ancestors are cleared only when a
					// node goes from checked to unchecked; checking a node never checks its
					// parent.
					if (bCheckBox) {
						setParentsNodeSelected(otreeCheckNode);
					}
					// Descendants take the new state: checking a node checks its whole subtree.
					setAllChildNodeSelected(otreeCheckNode, !bCheckBox);
					repaint();
				}
			}
			return;
		}

	}

	// Set all the checked state of the parent's node to  unselected.
	private  void setParentsNodeSelected(CheckTreeNode _oTreeNodePrama)
	{
		// Climbs to the root, unchecking each ancestor including the root.
		CheckTreeNode oTreeNodeFather =(CheckTreeNode)_oTreeNodePrama.getParent();
		if(oTreeNodeFather != null)
		{
			oTreeNodeFather.setChecked(false);
			setParentsNodeSelected(oTreeNodeFather);
		}
		else
			return ;
		return;
	}

	// Set all the checked  state of the child's node to  the selected/unselected.
	private  void setAllChildNodeSelected(CheckTreeNode _otreeNodePrame, boolean _bCheckBoxPrama) {
		int iCount = _otreeNodePrame.getChildCount();
		if ( iCount == 0 )
		{
			return;
		}

		for (int i = 0; i < iCount; i++)
		{
			CheckTreeNode oChildNode = (CheckTreeNode)_otreeNodePrame.getChildAt(i);
			oChildNode.setChecked(_bCheckBoxPrama);
			setAllChildNodeSelected(oChildNode, _bCheckBoxPrama);
		}
		return ;
	}

	/**
	 * Depth-first search by type and ID: the node itself is tested, then all its direct children,
	 * then each child's subtree in order, so a match among the direct children wins over a deeper
	 * one in the first child's subtree. Every user object must be an IconData holding a
	 * TreeNodeDataWrapper for the casts to succeed.
	 */
	public CheckTreeNode getTreeNode(CheckTreeNode parent, String strChildID, int nChildType){
		TreeNodeDataWrapper wrapper = null;
		Object wrapperData = null;
		wrapper = (TreeNodeDataWrapper)((IconData)parent.getUserObject()).getObject();
		wrapperData = wrapper.getDataContainer();
		// A node matches only if its container is a DataInfo and its type equals nChildType; other
		// containers never match.
		if ((wrapperData instanceof DataInfo) && nChildType == wrapper.getType())
		{
			if (strChildID.equals(((DataInfo)wrapperData).getID()))
				return parent;
		}

			CheckTreeNode child = null;
			int ChildCnt = parent.getChildCount();
			for (int i = 0; i < ChildCnt; i++)
			{
				child = (CheckTreeNode)parent.getChildAt(i);
				wrapper = (TreeNodeDataWrapper)((IconData)child.getUserObject()).getObject();
				wrapperData = wrapper.getDataContainer();
				if ((wrapperData instanceof DataInfo) && nChildType == wrapper.getType())
				{
					if (strChildID.equals(((DataInfo)wrapperData).getID()))
						return child;
				}
			}

			CheckTreeNode find = null;
			for (int i = 0; i < ChildCnt; i++)
			{
				child = (CheckTreeNode)parent.getChildAt(i);
				// Children without children of their own were already tested in the loop above, so
				// only those with children are searched into.
				if (child.getChildCount() <= 0)
					continue;
				else
				{
					find = getTreeNode(child, strChildID, nChildType);
										if (find != null){
						return find;
					}
				}
			}

		return null;
	}

	// Except the root, find selected nodes from the tree according the nodetype
	// -1 means that all types except root.
	public ArrayList getCheckNodeData(CheckTreeNode _oCheckNode,int nodetype)
	{
		// _oCheckNode itself is never tested, only its descendants, in depth-first order; with
		// nodetype 2, checked children of types 1 and 2 yield only the type-2 DataInfo.
		ArrayList  arrayRet = new ArrayList();
		ArrayList arrayChild = new ArrayList();

		int iCount =_oCheckNode.getChildCount();
		for (int i = 0; i < iCount; i++) {
			CheckTreeNode treeNodeChild =(CheckTreeNode)_oCheckNode.getChildAt(i);
			if (treeNodeChild.isChecked())
			{
				// Get type and data object
				TreeNodeDataWrapper wrapper = (TreeNodeDataWrapper)((IconData)treeNodeChild.getUserObject()).getObject();
				int nType = wrapper.getType();
				// Every checked descendant's container must be a DataInfo here, since it is cast
				// without a type test.
				DataInfo info = (DataInfo)wrapper.getDataContainer();

				// Check type
				if (nodetype != -1)	{
					// Add the object with specified type to collection
					if (nodetype == nType){
						arrayRet.add(info);
					}
				}
        else {
          arrayRet.add(info);
				}
			}

			// Unchecked nodes are still searched into, so a checked grandchild under an unchecked
			// child is found.
			if(treeNodeChild.getChildCount()>0){
				arrayChild = getCheckNodeData(treeNodeChild, nodetype);
				if(arrayChild.size() > 0){
					arrayRet.addAll(arrayChild);
				}
			}
		}

		return arrayRet;
	}


	////////////////////////////// Implememtation of MouseListner ////////////////////////////
	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
		// Only left and middle buttons are passed on; a right button release does nothing here.
		if ( e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON2)
		{
			showLeftSelect(e);
		}
	}


	//
	// Check state
	//
	// ClearAll
	public void clearAllCheckNode() {
		// Unchecks the root and every node below it; the root must have been set.
		clearCheckNode(m_treenodeRoot);
	}

	// Clear designate node settings.
	private void clearCheckNode(CheckTreeNode parent) {
		if (parent.isChecked()) {
			parent.setChecked(false);
		}
		int cnt = parent.getChildCount();
		CheckTreeNode child = null;
		for (int i = 0; i < cnt; i++) {
			child = (CheckTreeNode) parent.getChildAt(i);
			if (child.isChecked()) {
				child.setChecked(false);
			}
			// Recursion runs only for children that have children, reaching every descendant of
			// parent.
			if (child.getChildCount() > 0) {
				clearCheckNode(child);
			}
		}
	}
}
