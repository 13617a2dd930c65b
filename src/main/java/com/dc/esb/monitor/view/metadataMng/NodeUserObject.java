package com.dc.esb.monitor.view.metadataMng;

import com.icesoft.faces.component.tree.IceUserObject;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * User object of a console tree node (metadata tree, flow log tree): the ICEfaces tree user
 * object bound to its tree node.
 */
public class NodeUserObject extends IceUserObject {

	/**
	 * The tree node is handed to IceUserObject, which ties this user object to it.
	 */
	public NodeUserObject(DefaultMutableTreeNode wrapper) {
		super(wrapper);
	}
}
