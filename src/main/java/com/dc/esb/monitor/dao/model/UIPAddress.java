/*
 * Extends PAddress with its own string copy of the location-depend flag. The boolean constructor
 * turns the flag into "true" or "false" for both the superclass and this field. The no-argument
 * constructor passes three empty strings and leaves the field null.
 */
package com.dc.esb.monitor.dao.model;

import com.renribex.impls.esb.admin.config.beans.PAddress;

public class UIPAddress extends PAddress {
    private String locationDepend;

    public UIPAddress() {
        super("","","");

    }
    public UIPAddress(String urlTarget,String routerName,boolean locationdepend) {
        super(urlTarget,routerName,String.valueOf(locationdepend));
        this.locationDepend = String.valueOf(locationdepend);

    }
    public void setLocationDepend(String locationDepend) {
        this.locationDepend = locationDepend;
    }

    public String getLocationDepend() {
        return locationDepend;
    }

    public void setUrl(String url) {
    }

    public void setBatchMessage(boolean batchmessage) {
        super.setBatchMessage(batchmessage);
    }

    /**
     * Takes the batch flag as text and passes it unchanged to the superclass, beside the boolean
     * overload above.
     */
    public void setBatchmessage(String batchmessage) {
        super.setBatchmessage(batchmessage);
    }
}
