/*
 * Extends ClientLocation with its own copies of the location name, inbound and outbound addresses,
 * delivery mode and session count. The five-argument constructor passes the values to the
 * superclass and also stores them in these fields. The getters and setters here read and write
 * only these copies. The no-argument constructor gives the superclass nulls and zero, which leaves
 * every field here null or zero until the setters fill them.
 */
package com.dc.esb.monitor.dao.model;

import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.interfaces.esb.admin.IPAddress;

public class UILocation extends ClientLocation {
    private String Location;
    private IPAddress inAddress;
    private IPAddress outAddress;
    private String deliveryMode;
    private int sessionCount;
    private static final long serialVersionUID = 1L;

    public UILocation() {
        // The superclass receives null name, addresses and delivery mode and a session count of 0.
        super(null,null,null,null,0);
    }

    public UILocation(String name, IPAddress in, IPAddress out, String deliveryMode,
            int sessionCount) {
        super(name, in, out, deliveryMode, sessionCount);
        // Stores the constructor's name as the location returned by getLocation.
        Location = name;
        inAddress = in;
        outAddress = out;
        this.deliveryMode = deliveryMode;
        this.sessionCount = sessionCount;
    }

    public void setInAddress(IPAddress inAddress) {
        this.inAddress = inAddress;
    }

    public IPAddress getInAddress() {
        return inAddress;
    }


    public void setLocation(String location) {
        Location = location;
    }

    public String getLocation() {
        return Location;
    }
    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setOutAddress(IPAddress outAddress) {
        this.outAddress = outAddress;
    }

    public IPAddress getOutAddress() {
        return outAddress;
    }

}
