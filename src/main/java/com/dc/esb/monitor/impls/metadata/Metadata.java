/*
 * Basic metadata node that keeps arbitrary string properties in a Properties table, plus a
 * separate display label that starts empty.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 语义元模型对外基类接口实现
 */
public class Metadata implements IMetadata{
	
	private Properties pro = new Properties();
	
	private String lable = "";

	/**
	 * The name is just the "name" entry of the table, so this returns null until
	 * setProperty("name", ...) has been called.
	 */
	public String getName() {
		return pro.getProperty("name");
	}

	public String getProperty(String name) {
		return pro.getProperty(name);
	}

	public void setProperty(String name, String value) {
		pro.setProperty(name, value);
	}

	public String getDataLable() {
		return lable;
	}

	/**
	 * Keys come out in the table's enumeration order, which Properties does not define, and an
	 * empty table gives an empty array.
	 */
	public String[] getPropertyNames() {
		ArrayList array=new ArrayList();
		Enumeration keys=pro.keys();
		while(keys.hasMoreElements()){
			array.add(keys.nextElement());
		}
		return (String[]) array.toArray(new String[array.size()]);	
	}

	public void setDataLable(String lable) {
		this.lable = lable;
	}
}
