/*
 * Field metadata node that keeps every attribute as a string in a property table and converts some
 * of them on read: cname, length, scale, required and type.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataField;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 语义元模型字段类型接口实现
 */
public class MetadataField implements IMetadataField {
	private IMetadataContainer parent;

	private Properties pro = new Properties();

	public String getDisplayName() {
		return pro.getProperty("cname");
	}

	/**
	 * Parses the "length" property on every call. If it is absent or not an integer,
	 * Integer.valueOf throws NumberFormatException.
	 */
	public int getLength() {
		return  Integer.valueOf(pro.getProperty("length"));
	}

	/**
	 * True only for the exact string "1". A missing "required" property makes this throw
	 * NullPointerException.
	 */
	public boolean isRequired() {
		return pro.getProperty("required").equals("1") ;	
	}

	/**
	 * Like getLength, this parses on every call and throws NumberFormatException when "scale" is
	 * missing or not numeric.
	 */
	public int getScale() {
		return Integer.valueOf(pro.getProperty("scale"));
	}

	public String getType() {
		return pro.getProperty("type");	
	}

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

}
