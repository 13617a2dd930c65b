/*
 * Groups one master schema element and its name with sub-schema elements keyed by string. The map
 * starts empty, so setSubWithKeyValue works without a prior setSubs.
 */
package com.dc.esb.container.protocol.ws.server.utils;

import java.util.HashMap;

import org.dom4j.Element;

public class SchemaSet {

    private Element masterSchema;
    private String masterName;

    /**
     * getSubs returns this same map, so callers' changes show here. A repeated key replaces the
     * earlier element. After setSubs(null), both getSubByKey and setSubWithKeyValue throw
     * NullPointerException.
     */
    private HashMap<String, Element> subs = new HashMap<String, Element>();

    public static SchemaSet newInscance() {
        return new SchemaSet();
    }

    public Element getMasterSchema() {
        return masterSchema;
    }

    public void setMasterSchema(Element masterSchema) {
        this.masterSchema = masterSchema;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public HashMap<String, Element> getSubs() {
        return subs;
    }

    public Element getSubByKey(String key) {
        return subs.get(key);
    }

    public void setSubs(HashMap<String, Element> subs) {
        this.subs = subs;
    }

    public void setSubWithKeyValue(String key, Element value) {
        this.subs.put(key, value);
    }


}
