/*
 * Holds one copy rule: proxyKey names the header written, serviceKey the bean read, from selects
 * "sdo" or "context", path is a data path, and type is an optional PropertyType name. Fields are
 * set only by the constructor.
 */
package com.dc.esb.container.proxyservice;

public class VarInfo {
    private String proxyKey;
    private String serviceKey;
    private String from;
    private String path;
    private String type;

    public VarInfo(String proxyKey, String serviceKey, String from, String path, String type) {
        this.proxyKey = proxyKey;
        this.serviceKey = serviceKey;
        this.from = from;
        this.path = path;
        this.type = type;
    }

    public String getProxyKey() {
        return proxyKey;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getFrom() {
        return from;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }
}
