/*
 * Extends the service description with named properties in two maps keyed by property name: main
 * properties (propbeans) and extension properties (extPropbeans). It also holds a parent, an
 * adapter type, a project id, a description and an inner flag. Constructors can load the main map
 * from a java.util.Properties. Accessors expose that map as a map, a name list or a new Properties
 * object, or join it with the extension map into a flat Param list for the view layer. The
 * main-map helpers never touch the extension map, which changes only through addExtPropery,
 * setExtPropbeans and clone.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.view.configMng.nodeMng.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BaseServiceBean extends AbstractService implements Cloneable, Serializable {
    private static final long serialVersionUID = 3207079786897061862L;
    protected Map<String, PropertyBean> propbeans = new HashMap<String, PropertyBean>();
    protected Map<String, PropertyBean> extPropbeans = new HashMap<String, PropertyBean>();
    protected String parent;
    /**
     * True after the no-argument constructor; the one- and two-argument constructors pass false.
     */
    private boolean isInner = true;
    protected String adapterType;
    protected String projectid;
    private String description;

    public String getDescription() {
        return description;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BaseServiceBean() {
        super();
    }

    /**
     * Starts from an empty Properties, so no properties are added; the type becomes BASE and
     * isInner false.
     */
    public BaseServiceBean(String svcid) {
        this(svcid, new Properties(), false);
    }

    public BaseServiceBean(String svcid, Properties prop) {
        this(svcid, prop, false);
    }

    public String getProjectid() {
        return projectid;
    }

    public void setProjectid(String projectid) {
        this.projectid = projectid;
    }

    /**
     * Each entry is stored under its key, with the key also as the description and the static flag
     * false; e.g. {timeout=30} gives a PropertyBean named timeout, value "30", desc "timeout". A
     * null or empty prop leaves the map empty.
     */
    public BaseServiceBean(String svcid, Properties prop, boolean isInner) {
        super.setName(svcid);
        super.setServiceType("BASE");
        if (prop != null && prop.size() > 0) {
            Iterator it = prop.keySet().iterator();
            while (it.hasNext()) {
                String key = String.valueOf(it.next());
                addPropery(key, String.valueOf(prop.get(key)), key);
            }
        }
        this.isInner = isInner;
    }

    public Map<String, PropertyBean> getPropsMap() {
        return propbeans;
    }

    public PropertyBean getProperty(String key) {
        return propbeans.get(key);
    }

    /**
     * Only main properties; the order follows HashMap iteration, not insertion order.
     */
    public List<String> getPropNames() {
        List<String> names = new ArrayList<String>();
        Iterator it = propbeans.keySet().iterator();
        while (it.hasNext()) {
            names.add(String.valueOf(it.next()));
        }
        return names;
    }

    /**
     * Covers the main map only. Every stored PropertyBean and its value must be non-null: a null
     * entry fails on getValue, and Properties rejects null values with NullPointerException.
     */
    public Properties getProps() {
        Properties names = new Properties();
        Iterator it = propbeans.keySet().iterator();
        while (it.hasNext()) {
            String name = String.valueOf(it.next());
            names.setProperty(name, propbeans.get(name).getValue());
        }
        return names;
    }

    /**
     * Main properties come first, then extension ones, and a name present in both maps yields two
     * Params. The null checks let a map set to null, e.g. through setExtPropbeans, contribute
     * nothing instead of failing.
     */
    public List<Param> getAllParams() {
        List<Param> list = new ArrayList<Param>();
        if (propbeans != null) {
            Iterator<PropertyBean> it = propbeans.values().iterator();
            while (it.hasNext()) {
                PropertyBean pb = it.next();
                Param p = new Param();
                p.setName(pb.getName());
                p.setValue(pb.getValue());
                list.add(p);
            }
        }
        if (extPropbeans != null) {
            Iterator<PropertyBean> it = extPropbeans.values().iterator();
            while (it.hasNext()) {
                PropertyBean pb = it.next();
                Param p = new Param();
                p.setName(pb.getName());
                p.setValue(pb.getValue());
                list.add(p);
            }
        }
        return list;
    }

    public void removePropery(String key) {
        propbeans.remove(key);
    }

    /**
     * Always creates a non-static PropertyBean; the PropertyBean overload keeps whatever static
     * flag the caller set.
     */
    public void addPropery(String key, String value, String desc) {
        propbeans.put(key, new PropertyBean(key, value, false, desc));
    }

    /**
     * Returns an empty string, not null, for a key with no property.
     */
    public String getDescrption(String key) {
        if (propbeans.get(key) != null) {
            return propbeans.get(key).getDesc();
        }
        return "";
    }

    /**
     * Ignores subType and returns a new empty list on each call.
     */
    public List<String> preparedAdd(String subType) {
        List<String> params = new ArrayList<String>();
        return params;
    }

    /**
     * @return Returns the isInner.
     */
    public boolean isInner() {
        return isInner;
    }

    /**
     * @param isInner
     *            The isInner to set.
     */
    public void setInner(boolean isInner) {
        this.isInner = isInner;
    }

    /**
     * Keys by the bean's own name, replacing any property of that name.
     */
    public void addPropery(PropertyBean prop) {
        this.propbeans.put(prop.getName(), prop);
    }

    public String getAdapterType() {
        return adapterType;
    }

    public void setAdapterType(String adapterType) {
        this.adapterType = adapterType;
    }

    /**
     * Same keying rule as addPropery, applied to the extension map.
     */
    public void addExtPropery(PropertyBean prop) {
        this.extPropbeans.put(prop.getName(), prop);

    }

    public Map<String, PropertyBean> getExtPropbeans() {
        return extPropbeans;
    }

    public void setExtPropbeans(Map<String, PropertyBean> extPropbeans) {
        this.extPropbeans = extPropbeans;
    }

    /**
     * Builds a new instance instead of calling super.clone; the name, type, location, ExtendInfo
     * and protocol binding of AbstractService are copied as they are. Each property is copied
     * into a new PropertyBean, and null entries stay null.
     */
    public BaseServiceBean clone() throws CloneNotSupportedException {

        BaseServiceBean bean = new BaseServiceBean();
        bean.svcID = svcID;
        bean.type = type;
        bean.location = location;
        bean.extInfo = extInfo;
        bean.protocolBind = protocolBind;
        bean.propbeans = new HashMap<String, PropertyBean>();
        bean.extPropbeans = new HashMap<String, PropertyBean>();
        bean.parent = this.parent;
        bean.isInner = isInner;
        bean.adapterType = adapterType;
        bean.description = description;
        bean.projectid = projectid;
        if (this.propbeans != null) {
            Iterator<String> keys = this.propbeans.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                PropertyBean value = this.propbeans.get(key);
                PropertyBean p = null;
                if (value != null)
                    p = new PropertyBean(value.getName(), value.getValue(), value.isStatic(), value.getDesc());
                bean.propbeans.put(key, p);
            }
        }
        if (this.extPropbeans != null) {
            Iterator<String> keys = this.extPropbeans.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                PropertyBean value = this.extPropbeans.get(key);
                PropertyBean p = null;
                if (value != null)
                    p = new PropertyBean(value.getName(), value.getValue(), value.isStatic(), value.getDesc());
                bean.extPropbeans.put(key, p);
            }
        }
        return bean;
    }
}
