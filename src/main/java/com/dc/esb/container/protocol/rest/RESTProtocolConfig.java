package com.dc.esb.container.protocol.rest;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

/**
 * REST protocol settings as RESTProtocolProcessor reads them from the protocol XML: the headers, a
 * common, a request and a response section, and the advanced parameters.
 */
public class RESTProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig, Serializable {

    /**
     * The mode and ioDirection values are stored without a range check.
     */
    private String id;
    private String protocolName;
    private int mode;
    private boolean isServerSide;
    private int ioDirection;
    /**
     * Separate instances, so a change to one section never affects the others.
     */
    private RESTBaseConfig commonConfig = new RESTBaseConfig();
    private RESTBaseConfig reqConfig = new RESTBaseConfig();
    private RESTBaseConfig respConfig = new RESTBaseConfig();

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String getProtocolName() {
        return protocolName;
    }

    @Override
    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public boolean getServerSide() {
        return isServerSide;
    }

    @Override
    public void setServerSide(boolean isServerSide) {
        this.isServerSide = isServerSide;
    }

    @Override
    public int getIODirection() {
        return ioDirection;
    }

    @Override
    public void setIODirection(int ioDirection) {
        this.ioDirection = ioDirection;
    }

    /**
     * Returns the live section, not a copy, so changes made through it alter this configuration.
     */
    public RESTBaseConfig getCommonConfig() {
        return commonConfig;
    }

    /**
     * The request and response sections are also live objects. Without setters a section can only
     * be edited, never replaced.
     */
    public RESTBaseConfig getReqConfig() {
        return reqConfig;
    }

    public RESTBaseConfig getRespConfig() {
        return respConfig;
    }
}
