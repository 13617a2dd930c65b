package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A service system of a project, its side and its protocols.
 */
public class SystemResource {
    private String resourceName;
    private Location location;
    /**
     * Starts empty, so a system with no protocols gives an empty list rather than null.
     */
    private List<SystemProtocol> sysProtocols = new ArrayList<SystemProtocol>();

    public String getResourceName() {
        return resourceName;
    }

    public Location getLocation() {
        return location;
    }

    public List<SystemProtocol> getSysProtocols() {
        return sysProtocols;
    }

}
