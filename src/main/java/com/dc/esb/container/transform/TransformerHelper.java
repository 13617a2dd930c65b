/*
 * Finds switch branches in metadata structs. A struct's switchfield and switchmode attributes name
 * the child nodes that act as branches. getSwitchMetaNodes returns those direct children keyed by
 * name.
 */
package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransformerHelper {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			TransformerHelper.class);
	public static final int REQUEST_TYPE = 0;
	public static final int RESPONSE_TYPE = 1;
	public static final int ERROR_TYPE = -1;

	// returns all switch nodes within a struct node
	public static Map<String, IMetaNode> getSwitchMetaNodes(IMetaNode struct) {

		// switch node name -> switch node
		Map<String, IMetaNode> switchNodes = new HashMap<String, IMetaNode>();

		// all fields of the struct
		List<IMetaNode> children = struct.getChildren();

		// possible switch names
		List<String> switchNodeNames = new ArrayList<String>();

		// Names come only from the struct's own attributes. Only direct children whose name
		// matches are returned, and when two children share a name the later one wins.
		getSwitchNodeNames(struct, switchNodeNames);

		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			String name = child.getMetaNodeName();

			if (switchNodeNames.contains(name)) {
				switchNodes.put(name, child);
			}
		}

		return switchNodes;
	}

	// get switchfield nodes' name from a node
	public static void getSwitchNodeNames(IMetaNode struct,
			List<String> switchNodeNames) {

		if (switchNodeNames == null) {
			switchNodeNames = new ArrayList<>();
		}

		addSwitchNodeName(struct, switchNodeNames);

		List<IMetaNode> children = struct.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			getSwitchMetaNodes(child);
		}
	}

	private static void addSwitchNodeName(IMetaNode struct,
			List<String> switchNodeNames) {
		String swtichfield = struct.getAttributes().getProperty(
				"switchfield");
		String switchExpress = struct.getAttributes().getProperty(
				"switchmode");
		String[] valueItems;
		String switchNodeName;

		// Both attributes must be non-blank; otherwise no name is added.
		if (swtichfield != null && swtichfield.trim().length() != 0
				&& switchExpress != null && switchExpress.trim().length() != 0) {
			// switchmode is a semicolon list of value:name pairs, and the text after the first
			// colon is taken, e.g. 'A:nodeA;B:nodeB' adds nodeA and nodeB. An item without a colon
			// throws ArrayIndexOutOfBoundsException.
			valueItems = switchExpress.split(";");
			for (int j = 0; j < valueItems.length; j++) {
				switchNodeName = valueItems[j].split(":")[1];
				if (log.isDebugEnabled()) {
					log.debug("query switch node named " + switchNodeName);
				}
				switchNodeNames.add(switchNodeName);
			}
		}
	}
}
