package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Identify rules of a flow (resourceName); identifyType is ServiceIdentify or SystemIdentify.
 */
public class IdentifyResource {
    private String resourceName;
    /**
     * A plain string; nothing here checks that it is ServiceIdentify or SystemIdentify.
     */
    private String identifyType;
    private List<IdentifyRule> identifys = new ArrayList<IdentifyRule>();

    public String getResourceName() {
        return resourceName;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public List<IdentifyRule> getIdentifys() {
        return identifys;
    }

}
