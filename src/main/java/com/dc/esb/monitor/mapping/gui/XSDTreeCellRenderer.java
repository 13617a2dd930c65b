/*
 * Draws each row of a tree whose nodes carry DataPack values, choosing the icon from the pack's
 * object and name. Packs whose object equals "schema" or "database" get the root icon, packs named
 * "@metadatatype" are hidden, and IMetadata objects get the node icon.
 */
package com.dc.esb.monitor.mapping.gui;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.mapping.util.Util;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class XSDTreeCellRenderer extends DefaultTreeCellRenderer {

	private String rootIconName = "map/TreeRoot.gif";
	private String nodeIconName = "map/XMLNode.gif";

	public XSDTreeCellRenderer() {
		super();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The superclass sets text, colours and the default icon first, so the branches below only
		// replace the icon or hide the label.
		super.getTreeCellRendererComponent(tree, value, isSelected, expanded,
				leaf, row, hasFocus);
		// One renderer instance is reused for every row, so a row hidden earlier would stay
		// invisible without this reset.
		setVisible(true);
		// Nodes must be DefaultMutableTreeNode holding a DataPack, or these casts throw
		// ClassCastException.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		DataPack dp = (DataPack)node.getUserObject();
		System.out.println(dp.getName());
		if (dp.getObject().equals("schema")
				|| dp.getObject().equals("database")) {
			setIcon(Util.getImageIcon(rootIconName));
		} else if (dp.getName().equals("@metadatatype")) {
			
			setVisible(false);
		}else if (dp.getObject() instanceof IMetadata) {
			setIcon(Util.getImageIcon(nodeIconName));
		} 
		return this;
	}
}
