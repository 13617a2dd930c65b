package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One service of a project: its kind (base, channel, business, proxy), side, protocols (request|response) and adapter flow.
 */
public class ServiceResource {
    private String resourceName;
    /**
     * One of the kinds named above. This class does not check the value.
     */
    private String serviceType;
    private Location location;
    private String serviceProtocol;
    private String serviceAdapterFlow;
    /**
     * Starts empty, so a service with no attributes gives an empty list rather than null.
     */
    private List<SelfParam> selfParams = new ArrayList<SelfParam>();

    public String getResourceName() {
        return resourceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public Location getLocation() {
        return location;
    }

    public String getServiceProtocol() {
        return serviceProtocol;
    }

    public String getServiceAdapterFlow() {
        return serviceAdapterFlow;
    }

    public List<SelfParam> getSelfParams() {
        return selfParams;
    }

}
