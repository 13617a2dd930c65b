/*
 * Mutable bean for one node attribute, a name/value pair that MetadataImportDao inserts through
 * importNodeAttr. It has the serviceId, nodepath and metadataName fields that MetadataNode also
 * has, and unlike a node it has no cursor.
 */
package com.dc.esb.monitor.importIDE.metadata.model;

public class NodeAttr {
    private String nodeAttrName;
    private String serviceId;
    private String nodeAttrValue;
    private String nodepath;
    private String metadataName;

    public String getNodeAttrName() {
        return nodeAttrName;
    }

    public void setNodeAttrName(String nodeAttrName) {
        this.nodeAttrName = nodeAttrName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getNodeAttrValue() {
        return nodeAttrValue;
    }

    public void setNodeAttrValue(String nodeAttrValue) {
        this.nodeAttrValue = nodeAttrValue;
    }

    public String getNodepath() {
        return nodepath;
    }

    public void setNodepath(String nodepath) {
        this.nodepath = nodepath;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }
}
