package com.dc.esb.project.bean;

/**
 * The resources of a deployed project (sar), as listed in its resources.json.
 */
public class Resources {
    private String resourceName;
    /**
     * Starts as an empty ResourcesOpt rather than null.
     */
    private ResourcesOpt opt = new ResourcesOpt();

    public String getResourceName() {
        return resourceName;
    }

    public ResourcesOpt getOpt() {
        return opt;
    }
}
