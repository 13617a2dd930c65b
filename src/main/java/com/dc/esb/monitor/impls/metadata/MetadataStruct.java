/*
 * A property-backed node for one structure within a queried service. It keeps its fields in a list
 * separate from its children, together with one optional array reference and a parent link.
 * Properties and the label behave as in MetadataService.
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

/**
 * 一般用于处理queryService(String id)方法中结果数据的实现类。这里的Struct是说指定serviceid下的某个
 * ("servicename")结构。<br>
 * 使用该类须要注意的是。该类中的字段数据是IMetadataField类。<br>
 * 
 * @see IMetadataStruct
 */
public class MetadataStruct implements IMetadataStruct
{
    private Properties pro = new Properties();

    private ArrayList list = new ArrayList();

    /**
     * Fields are kept apart from children. getChildSize counts only children, never fields.
     */
    private ArrayList fieldList = new ArrayList();

    private IMetadataContainer parent;

    /**
     * Holds a single array reference, and setArray replaces it.
     */
    private IMetadataArray array;

    public IMetadataArray getArray() {

        return array;
    }

    /**
     * Returns a new array on each call, so changing the returned array does not change the stored
     * fields.
     */
    public IMetadataField[] getField() {

        return (IMetadataField[]) fieldList.toArray(new IMetadataField[fieldList.size()]);
    }

    public void setArray(IMetadataArray array) {
        this.array = array;
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate fields and keep duplicates.
     */
    public void setField(IMetadataField field) {
        fieldList.add(field);
    }

    /**
     * Returns the live list, not a copy.
     */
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

        return null;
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

    /**
     * Order follows the hash table's enumeration, not insertion order.
     */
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

    public int getChildSize() {
        return list.size();
    }

}
