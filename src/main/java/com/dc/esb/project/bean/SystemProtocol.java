package com.dc.esb.project.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A protocol of a system with the services (childrens) reached through it.
 */
public class SystemProtocol {
    private String protocolName;
    /**
     * Starts empty. getChildrens returns this same list, so adding to it changes the protocol.
     */
    private List<String> childrens = new ArrayList<String>();

    public String getProtocolName() {
        return protocolName;
    }

    public List<String> getChildrens() {
        return childrens;
    }

}
