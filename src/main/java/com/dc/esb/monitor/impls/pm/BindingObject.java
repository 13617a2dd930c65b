/*
 * Holds the identifiers of one protocol binding: a service id, a protocol id and a version, plus
 * location, service type and map type strings. BindParserFactory.packBindingObject reads the
 * protocol id to look up the bind and the service id to name the service.
 */
package com.dc.esb.monitor.impls.pm;

public class BindingObject {
    /**
     * version, serviceid and protocolid have package access, so classes in this package can also
     * set them directly.
     */
    String version;
    String serviceid;
    String protocolid;
    private String location;
    private String stype;
    private String mapType;

    public void setProtocolid(String protocolid) {
        this.protocolid = protocolid;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProtocolid() {
        return protocolid;
    }

    public String getServiceid() {
        return serviceid;
    }

    public String getVersion() {
        return version;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setSType(String type) {
        this.stype = type;
    }

    public String getSType() {
        return stype;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }
}
