package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter flow of a project: type, side, identify rule, journal classify, services and attributes.
 */
public class FlowResource {
    private String resourceName;
    private String flowType;
    /**
     * IN, OUT or ALL; null when the input does not give it.
     */
    private Location location;
    private String identifyRuleID;
    private String jouralname;
    /**
     * Lists start empty, so a flow built through its constructor without services or attributes
     * answers an empty list.
     */
    private List<Service> services = new ArrayList<Service>();
    private List<SelfParam> flowAttrs = new ArrayList<SelfParam>();

    public String getResourceName() {
        return resourceName;
    }

    public String getFlowType() {
        return flowType;
    }

    public Location getLocation() {
        return location;
    }

    public String getIdentifyRuleID() {
        return identifyRuleID;
    }

    public String getJouralname() {
        return jouralname;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<SelfParam> getFlowAttrs() {
        return flowAttrs;
    }

}
