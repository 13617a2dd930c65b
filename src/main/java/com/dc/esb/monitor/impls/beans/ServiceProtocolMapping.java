/*
 * Collects the protocol mappings of one service together with its bind type and flow id; request
 * and response mappings are told apart by each mapping's own map type, not by the setter used to
 * add them.
 */
package com.dc.esb.monitor.impls.beans;

import com.dc.esb.monitor.interfaces.IProtocolMapping;
import com.dc.esb.monitor.interfaces.IServiceProtocolMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceProtocolMapping implements IServiceProtocolMapping, Serializable {

    private static final long serialVersionUID = 3325740397945803221L;

    private String serviceId;

    private String bindType;

    private String flowId;

    private List<IProtocolMapping> mappings;

    public ServiceProtocolMapping() {
        this.mappings = new ArrayList<IProtocolMapping>();
    }

    public IProtocolMapping getRequestMapping() {
        return this.getMapping("request");
    }

    public IProtocolMapping getResponseMapping() {
        return this.getMapping("response");
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Appends rather than replaces: after two calls getRequestMapping still returns the first
     * request mapping, and a mapping of type "response" passed here is found by
     * getResponseMapping.
     */
    public void setRequestMapping(IProtocolMapping mapping) {
        addMapping(mapping);
    }

    public void setResponseMapping(IProtocolMapping mapping) {
        addMapping(mapping);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void addMapping(IProtocolMapping mapping) {
        this.mappings.add(mapping);
    }

    public List<IProtocolMapping> getMappings() {
        return this.mappings;
    }

    public void setMappings(List<IProtocolMapping> mapping) {
        this.mappings = mapping;
    }

    /**
     * Returns the first mapping in list order whose type equals mapType, or null when none does; a
     * mapping with a null type never matches.
     */
    private IProtocolMapping getMapping(String mapType) {
        for (IProtocolMapping map : mappings) {
            if (mapType.equals(map.getMapType())) {
                return map;
            }
        }
        return null;
    }

    public String getBindType() {
        return bindType;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

}
