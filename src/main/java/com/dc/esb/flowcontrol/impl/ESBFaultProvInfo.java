/*
 * Immutable holder pairing a service ID with a fault flag string; both are set once in the
 * constructor and only read afterwards.
 */
package com.dc.esb.flowcontrol.impl;

public class ESBFaultProvInfo {
    private String serviceID;
    private String faultFlag;

    public ESBFaultProvInfo(String serviceID, String faultFlag){
        this.serviceID = serviceID;
        this.faultFlag = faultFlag;
    }

    public String getServiceID(){
        return this.serviceID;
    }

    public String getFaultFlag(){
        return faultFlag;
    }

}
