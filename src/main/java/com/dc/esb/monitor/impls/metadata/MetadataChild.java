/*
 * Leaf metadata node that holds string properties and a label under a parent container, and
 * renders itself as JSON-like text in toJson. Each property becomes a child entry named "@key"
 * that carries its value and null children, and MetadataContainer.toJson embeds leaves in this
 * form.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadataChild;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class MetadataChild implements IMetadataChild {
	private Properties pro = new Properties();
	
	private IMetadataContainer parent;
	
	public IMetadataContainer getParent() {
		return parent;
	}

	public void setParent(IMetadataContainer parent) {
		this.parent = parent;
	}

	public String getName() {
		return pro.getProperty("name");
	}

	public String getProperty(String name) {
		return pro.getProperty(name);
	}

	public void setProperty(String name, String value) {
		pro.setProperty(name, value);
	}

	private String lable = "";

	public String getDataLable() {
		return lable;
	}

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
		if (i > 0) {
			StringBuffer temp = new StringBuffer();
			temp.append(result.substring(0, result.length() - 1));
			result = temp;
		}
		result.append("]");
		result.append("}");
		return result.toString();
	}
}
