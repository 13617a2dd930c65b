package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the mapping rules of array items into mapping_config.xml, beside the item elements that
 * MappingConfigTransformer writes. Paths are dotted as there: the target's without the leading
 * dot, the source's behind "in"; an array stands in a path under its name, its rows as [index].
 * An array mapped to an array is written whole, as an array element whose items name the row's
 * fields; a single field goes to or comes from the array's first row.
 */
public class ArrayMappingTransformer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ArrayMappingTransformer.class);

	public static void arrayMapping2Array(IMetaNode targetNode, IMetaNode sourceNode,
			IMetaNode targetStruct, IMetaNode sourceStruct, Writer writer)
			throws IOException {
		IMetaNode targetArray = getParent(targetStruct, targetNode);
		IMetaNode sourceArray = getParent(sourceStruct, sourceNode);
		writer.write("\n <array name=\"" + getPath(targetStruct, targetArray).substring(1)
				+ "\" source=\"in" + getPath(sourceStruct, sourceArray) + "\">");
		List<IMetaNode> items = targetArray.getChildren();
		for (int i = 0; i < items.size(); i++) {
			IMetaNode item = items.get(i);
			String expression = item.getAttributes().getProperty("expression", "");
			if (expression.trim().length() == 0) {
				IMetaNode sourceItem = findItem(sourceArray,
						item.getAttributes().getProperty("metadataid"));
				if (sourceItem == null) {
					log.warn("array item " + item.getMetaNodeName()
							+ " has no same metadata in source array, the default expression is \"\"");
					expression = "\"\"";
				} else {
					expression = "in." + sourceItem.getMetaNodeName();
				}
			}
			writer.write("\n  <item name=\"" + item.getMetaNodeName() + "\">");
			writer.write(expression);
			writer.write("</item>");
		}
		writer.write("\n </array>");
	}

	public static void fieldMapping2ArrayItem(IMetaNode targetNode, IMetaNode sourceNode,
			IMetaNode targetStruct, IMetaNode sourceStruct, Writer writer)
			throws IOException {
		IMetaNode targetArray = getParent(targetStruct, targetNode);
		writer.write("\n <item name=\"" + getPath(targetStruct, targetArray).substring(1)
				+ "[0]." + targetNode.getMetaNodeName() + "\">");
		writer.write("in" + getPath(sourceStruct, sourceNode));
		writer.write("</item>");
	}

	public static void arrayMapping2Field(IMetaNode targetNode, IMetaNode sourceNode,
			IMetaNode targetStruct, IMetaNode sourceStruct, Writer writer)
			throws IOException {
		IMetaNode sourceArray = getParent(sourceStruct, sourceNode);
		writer.write("\n <item name=\"" + getPath(targetStruct, targetNode).substring(1) + "\">");
		writer.write("in" + getPath(sourceStruct, sourceArray) + "[0]." + sourceNode.getMetaNodeName());
		writer.write("</item>");
	}

	private static IMetaNode findItem(IMetaNode array, String metadataid) {
		List<IMetaNode> items = array.getChildren();
		for (int i = 0; i < items.size(); i++) {
			if (metadataid != null && metadataid.equals(
					items.get(i).getAttributes().getProperty("metadataid"))) {
				return items.get(i);
			}
		}
		return null;
	}

	private static IMetaNode getParent(IMetaNode struct, IMetaNode node) {
		List<IMetaNode> children = struct.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			IMetaNode parent = child == node ? struct : getParent(child, node);
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * The dotted path of node below struct, struct's own name left out, the wrapper nodes
	 * (struct, data, fixmap, service) adding no step.
	 */
	private static String getPath(IMetaNode struct, IMetaNode node) {
		if (struct == node) {
			return "";
		}
		List<IMetaNode> children = struct.getChildren();
		for (int i = 0; i < children.size(); i++) {
			String path = getPath(children.get(i), node);
			if (path != null) {
				return getStep(children.get(i)) + path;
			}
		}
		return null;
	}

	private static String getStep(IMetaNode node) {
		String name = node.getMetaNodeName();
		if (name.equals("array")) {
			return "." + ArrayConvertTransformer.getArrayName(node);
		}
		if (name.equals("struct") || name.equals("data")
				|| name.equals("fixmap") || name.equals("service")) {
			return "";
		}
		return "." + name;
	}
}
