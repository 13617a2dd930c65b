/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * questions about the nodes of a metadata structure.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.governance.metadata.interfaces.parser.IMetaNode;

public class MetaStructHelper {

	/**
	 * An array of a structure is the node named "array", as the converters read it.
	 */
	public static boolean isArray(IMetaNode node) {
		return "array".equals(node.getMetaNodeName());
	}
}
