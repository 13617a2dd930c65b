package com.zalneno.dcflexwork.client.gui.swing.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that counts as a leaf only when it has no children and may not have any.
 */
public class GeneralDefaultMutableTreeNode extends DefaultMutableTreeNode {

	/**
	 * Creates a tree node with no parent, no children, but which allows
	 * children, and initializes it with the <code>null</code> object.
	 */
	public GeneralDefaultMutableTreeNode() {
		super();
	}

	/**
	 * Creates a tree node with no parent, no children, but which allows
	 * children, and initializes it with the specified user object.
	 *
	 * @param userObject an Object provided by the user that constitutes
	 *                   the node's data
	 */
	public GeneralDefaultMutableTreeNode(Object userObject) {
		super(userObject);
	}

	/**
	 * Creates a tree node with no parent, no children, initialized with
	 * the specified user object, and that allows children only if
	 * specified.
	 *
	 * @param userObject an Object provided by the user that constitutes
	 *        the node's data
	 * @param allowsChildren if true, the node is allowed to have child
	 *        nodes -- otherwise, it's not
	 */
	public GeneralDefaultMutableTreeNode(Object userObject,
					boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	/**
	 * Returns true if the node has no children and can't have any;
	 * false otherwise.
	 *
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		// An empty node that allows children still shows as a folder.
		if (this.getChildCount() == 0 && this.getAllowsChildren() == false) {
			return true;
		} else {
			return false;
		}
	}
}
