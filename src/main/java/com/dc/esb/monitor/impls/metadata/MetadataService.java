/*
 * A property-backed node made for each row of queryServiceNames. String properties live in a
 * Properties table and children in a list, and the service getters read fixed keys such as
 * "serviceid" and "messagecode". The in and out containers and the parent link change only through
 * their own setters.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadata;
import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;
import com.dc.esb.monitor.interfaces.metadata.IMetadataService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * 一般用于处理queryServiceNames(String name)方法的返回结果。实现了IMetadataService接口。
 * 
 * @see IMetadataService
 */
public class MetadataService implements IMetadataService
{
    /**
     * Properties is a Hashtable, so passing a null name or value to setProperty throws
     * NullPointerException.
     */
    private Properties pro = new Properties();

    /**
     * getChild returns this list itself, so callers see, and can alter, the live children in
     * insertion order.
     */
    private ArrayList list = new ArrayList();

    private IMetadataContainer inMetadataContainer;

    private IMetadataContainer outMetadataContainer;

    public MetadataService() {

    }

    public IMetadataContainer getInMetadata() {

        return inMetadataContainer;
    }

    public IMetadataContainer getOutMetadata() {

        return outMetadataContainer;
    }

    public void setInMetadata(IMetadataContainer metadata) {
        this.inMetadataContainer = metadata;
    }

    public void setOutMetadata(IMetadataContainer metadata) {
        this.outMetadataContainer = metadata;
    }

    public List getChild() {

        return list;
    }

    private IMetadataContainer parent;

    public IMetadataContainer getParent() {
        return parent;
    }

    public void setParent(IMetadataContainer parent) {
        this.parent = parent;
    }

    /**
     * Always returns null; the service id is read through getServiceID instead.
     */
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

    public String getMessageCode() {

        return pro.getProperty("messagecode");
    }

    public String getMessageType() {

        return pro.getProperty("messagetype");
    }

    /**
     * Reads the "description" key, not a key named after the method.
     */
    public String getServerDesc() {

        return pro.getProperty("description");
    }

    public String getServiceCode() {

        return pro.getProperty("servicecode");
    }

    public String getServiceID() {

        return pro.getProperty("serviceid");
    }

    /**
     * The label starts as an empty string, so getDataLable returns "" rather than null until it is
     * set.
     */
    private String lable = "";

    public String getDataLable() {

        return lable;
    }

    /**
     * Names come out in the hash table's enumeration order, not in the order they were set.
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
