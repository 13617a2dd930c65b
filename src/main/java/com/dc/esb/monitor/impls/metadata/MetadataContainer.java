/*
 * Tree node that holds string properties, a label and an ordered list of children, and serializes
 * its whole subtree to JSON-like text. toJson writes the properties as "@key" entries first and
 * then recurses into each child that is a MetadataContainer or a MetadataChild. A tree is
 * therefore built with addChild calls and rendered once from its root.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * 语义元模型节点空间接口实现
 */

public class MetadataContainer implements IMetadataContainer {
	private ArrayList list = new ArrayList();

	private Properties pro = new Properties();

	private IMetadataContainer parent;

	public IMetadataContainer getParent() {
		return parent;
	}

	public void setParent(IMetadataContainer parent) {
		this.parent = parent;
	}

	/**
	 * Returns the protected name field, which starts empty and is separate from the property
	 * table, so setProperty("name", ...) does not change it.
	 */
	public String getName() {
		return name;
	}

	public String getProperty(String name) {
		return pro.getProperty(name);
	}

	public void setProperty(String name, String value) {
		pro.setProperty(name, value);
	}

	public void addChild(IMetadata metadata) {
		list.add(metadata);
	}

	public List getChild() {
		return list;
	}

	public int getChildSize() {
		return 0;
	}

	private String lable = "";

	public String getDataLable() {
		return lable;
	}

	protected String name = "";

	public String[] getPropertyNames() {
		ArrayList array = new ArrayList();
		Enumeration keys = pro.keys();
		while (keys.hasMoreElements()) {
			array.add(keys.nextElement());
		}
		return (String[]) array.toArray(new String[array.size()]);
	}

	public void setDataLable(String lable) {
		this.lable = lable;
	}

	public String toJson() {
		StringBuffer result = new StringBuffer();
		result.append("{ \"name\" : \"" + lable + "\", \" value\" : \"\"");
		result.append(", \"children\" :[");

		Enumeration keys = pro.keys();
		int i = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = pro.getProperty(key);
			result.append("{ \"name\" :\"@" + key + "\", \" value\" : \""
					+ value + "\"");
			result.append(", \"children\" :null},");
			i++;
		}

		// Children render in list order after all the properties. Any other kind of child is
		// skipped before its comma is added, so it leaves nothing in the output.
		int j = 0;
		for (Object obj : list) {
			if (obj instanceof MetadataContainer) {
				MetadataContainer child = (MetadataContainer) obj;
				result.append(child.toJson());
			} else if (obj instanceof MetadataChild) {
				MetadataChild child = (MetadataChild) obj;
				result.append(child.toJson());
			} else {
				continue;
			}
			result.append(",");
			j++;
		}

		// Every entry from either loop ends in a comma. For example, one property and two children
		// give three trailing commas, and only the last one is cut here.
		if (i > 0 || j > 0) {
			StringBuffer temp = new StringBuffer();
			temp.append(result.substring(0, result.length() - 1));
			result = temp;
		}

		result.append("]");
		result.append("}");
		return result.toString();
	}
}
