/*
 * Array-typed metadata node that combines a property table, a label, an ordered child list, a
 * separate list of fields and one optional struct, and links upward to a parent container.
 * Children go in through addChild and are read back through getChild or getChildSize, which share
 * the same list. Fields go in through setField and come back as an array from getField.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataArray;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataField;
import com.dc.esb.monitor.interfaces.metadata.IMetadataStruct;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class MetadataArray implements IMetadataArray {
	/**
	 * Children stay in insertion order, and getChild hands out this live list, so any change a
	 * caller makes to it shows up here.
	 */
	private ArrayList list = new ArrayList();
	private ArrayList fieldList= new ArrayList();
	private Properties pro = new Properties();
	private IMetadataStruct metadata=null;
	private IMetadataContainer parent = null;

	public String getCName() {
		return pro.getProperty("");
	}

	public String getComptype() {
		return pro.getProperty("");
	}

	public String getCondition() {
		return pro.getProperty("");
	}

	public IMetadataField[] getField() {
		return (IMetadataField[]) fieldList.toArray(new IMetadataField[fieldList.size()]);
	}

	public IMetadataStruct getStruct() {
		return metadata;
	}

	/**
	 * Appends rather than replaces, so two calls give two fields. getField copies into an
	 * IMetadataField array, so an entry of any other type makes getField throw
	 * ArrayStoreException.
	 */
	public void setField(IMetadata metadata) {
		fieldList.add(metadata);
	}

	public void setStruct(IMetadataStruct metadata) {
		this.metadata=metadata;
	}

	public List getChild() {
		return list;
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

	public void addChild(IMetadata metadata) {
		list.add(metadata);
	}

	private String lable = "";

	public String getDataLable() {
		return lable;
	}

	public String[] getPropertyNames() {
		ArrayList array=new ArrayList();
		Enumeration keys=pro.keys();
		while(keys.hasMoreElements()){
			array.add(keys.nextElement());
		}
		// Unlike the sibling node classes, an empty table gives null here rather than an empty
		// array, so callers must check for null.
		if(array.size()>0){
			return (String[]) array.toArray(new String[array.size()]);	
		}else{
			return null;
		}
		
	}

	public void setDataLable(String lable) {
		this.lable = lable;
	}

	public int getChildSize() {
		return list.size();
	}
}
