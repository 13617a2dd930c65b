package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One service of an adapter flow, with its attributes.
 */
public class Service {
    private String serviceName;
    /**
     * A primitive, so an absent value reads as false. It is read through getForcedExec, not
     * isForcedExec.
     */
    private boolean forcedExec;
    private String serviceAttr;
    /**
     * Starts empty, so a service with no attributes gives an empty list.
     */
    private List<SelfParam> svcAttr = new ArrayList<SelfParam>();

    public String getServiceName() {
        return serviceName;
    }

    public boolean getForcedExec() {
        return forcedExec;
    }

    public String getServiceAttr() {
        return serviceAttr;
    }

    public List<SelfParam> getSvcAttr() {
        return svcAttr;
    }

}
