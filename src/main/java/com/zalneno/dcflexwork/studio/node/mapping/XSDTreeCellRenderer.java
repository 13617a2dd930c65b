/*
 * Picks tree icons from the DataPack held as each node's user object. It uses a root icon when the
 * object equals "schema" or "database", a node icon for IMetadata values, and the default renderer
 * icon otherwise.
 */
package com.zalneno.dcflexwork.studio.node.mapping;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.zalneno.dcflexwork.common.Util;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class XSDTreeCellRenderer extends DefaultTreeCellRenderer{

	private String rootIconName = "map/TreeRoot.gif";

	private String nodeIconName = "map/XMLNode.gif";


	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Called first so the text and selection styling are set before the icon is replaced.
		super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		DataPack dp = (DataPack) node.getUserObject();
		if (dp.getObject().equals("schema") || dp.getObject().equals("database")) {
			setIcon(Util.getImageIcon(rootIconName));
		} else if (dp.getObject() instanceof IMetadata) {
			setIcon(Util.getImageIcon(nodeIconName));
		}

		return this;
	}
}
