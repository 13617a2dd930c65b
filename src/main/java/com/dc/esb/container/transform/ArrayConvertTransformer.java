package com.dc.esb.container.transform;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the pack rule of one array node of a metadata structure into package_config.xml: an
 * array element named by the array's name attribute (its items carry that name in their array
 * attribute), holding one field element per item in the form ConvertConfigTransformer writes, and
 * nested arrays in turn.
 */
public class ArrayConvertTransformer {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ArrayConvertTransformer.class);

	public static void transform(IMetaNode arrayNode, Writer writer)
			throws IOException {
		Properties arrayAttributes = arrayNode.getAttributes();
		writer.write("\n <array name=\"" + getArrayName(arrayNode) + "\"");
		String size = arrayAttributes.getProperty("size");
		if (size != null && size.trim().length() != 0) {
			writer.write(" size=\"" + size + "\"");
		}
		writer.write(">");
		List<IMetaNode> children = arrayNode.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			if (child.getMetaNodeName().equals("array")) {
				transform(child, writer);
				continue;
			}
			IMetaData metaData = child.getMetaData();
			if (metaData == null) {
				log.error("metanode with name " + child.getMetaNodeName()
						+ " in array " + getArrayName(arrayNode)
						+ " has no metadata!.So do not generate unpack regular!");
				continue;
			}
			String type = metaData.getAttribute("type");
			if (type == null || type.length() == 0) {
				String errorreason = "metadata named " + metaData.getMetaDataID()
						+ " has no attribute [type].";
				log.error(errorreason);
				throw new IOException(errorreason);
			}
			writer.write("\n     <field  name=\"" + child.getMetaNodeName() + "\" ");
			for (Map.Entry<Object, Object> entry : child.getAttributes().entrySet()) {
				String key = (String) entry.getKey();
				if (key.equalsIgnoreCase("required")
						|| key.equalsIgnoreCase("length")
						|| key.equalsIgnoreCase("store-mode")
						|| key.equalsIgnoreCase("scale")) {
					writer.write(key + "=\"" + entry.getValue() + "\" ");
				}
			}
			writer.write("type=\"" + type + "\"/>");
		}
		writer.write("\n </array>");
	}

	/**
	 * The array's name attribute, else the array attribute of its first item.
	 */
	static String getArrayName(IMetaNode arrayNode) {
		String name = arrayNode.getAttributes().getProperty("name");
		List<IMetaNode> children = arrayNode.getChildren();
		for (int i = 0; (name == null || name.trim().length() == 0)
				&& i < children.size(); i++) {
			name = children.get(i).getAttributes().getProperty("array");
		}
		return name;
	}
}
