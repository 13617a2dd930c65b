package com.dc.esb.monitor.impls.metadata.model;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

/**
 * A node of an ordered (fixed) metadata element: its children keep the order they are placed in,
 * and a child can be put at a given position.
 */
public class FixMedataNode extends MetadataNode {

	private static final long serialVersionUID = 1L;

	public void addMetadataNode(int index, IMetadataNode node) {
		// index runs from 0 to the current child count; outside that, List.add throws
		// IndexOutOfBoundsException before the parent is set.
		childNodes.add(index, node);
		node.setParentNode(this);
	}
}
