/*
 * Plain holder for five strings: channel and service, each paired with a Sys value, plus a loop
 * value, with no checks or derived state.
 */
package com.dc.esb.rest.model;

public class Dimensions {
    /**
     * All fields start null and setters accept any value, so readers must expect null for anything
     * never set.
     */
    private String channel ;
    private String channelSys ;
    
    private String service ;
    private String serviceSys ;
    
    private String loop ;
    
    public String getLoop() {
        return loop;
    }
    public void setLoop(String loop) {
        this.loop = loop;
    }
    public String getChannel() {
        return channel;
    }
    public void setChannel(String channel) {
        this.channel = channel;
    }
    public String getChannelSys() {
        return channelSys;
    }
    public void setChannelSys(String channelSys) {
        this.channelSys = channelSys;
    }
    public String getService() {
        return service;
    }
    public void setService(String service) {
        this.service = service;
    }
    public String getServiceSys() {
        return serviceSys;
    }
    public void setServiceSys(String serviceSys) {
        this.serviceSys = serviceSys;
    }
}
