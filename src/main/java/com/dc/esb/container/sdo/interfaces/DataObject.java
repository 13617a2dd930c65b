/*
 * Contract for an XML-backed data node: reads and writes by xpath relative to the node, direct
 * text and attribute access, child creation and listing, and access to the document root.
 */
package com.dc.esb.container.sdo.interfaces;

import java.util.List;

public interface DataObject {
	
	public DataObject getDataObject(String xpath);
	public Object getObject(String xpath);
	public String getString(String xpath);
	public DataObject getRoot();
	public List<DataObject> getSDOList(String xpath);
	public List<Object> getList(String xpath);
	public String getTextValue();
	public String getAttrValue(String attrname);
	/**
	 * The implementation shown returns null, not an empty list, when there are no element
	 * children.
	 */
	public List<DataObject> getClildrenList();
	public String getName();
	

	public DataObject createDataObject(String name);
	public DataObject createDataObject(String name,String prefix,String url);
	public void setDataObject(String xpath,DataObject sdo);
	public void setString(String xpath,String value);
	public void setTextValue(String value);
	public void setAttrValue(String attrname,String attrvalue);
	public void setRoot(DataObject sdo);
	
}
