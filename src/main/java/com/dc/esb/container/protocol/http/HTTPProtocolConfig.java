/*
 * Configuration for one HTTP protocol endpoint. It holds the identity, mode, server-side flag and
 * I/O direction, three HTTPBaseConfig sections (common, request, response), security settings and
 * typed advanced parameters. HTTPDataHandler reads the request and response sections and falls
 * back to the common section's URI when the request URI is empty. addAdvancedParam stores each raw
 * pair in the superclass, then parses recognised names into AdvancedParams.
 */
package com.dc.esb.container.protocol.http;

import com.dc.esb.container.core.protocol.AdvancedConfig;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolConfig;

import java.io.Serializable;

public class HTTPProtocolConfig extends AdvancedConfig implements ProtocolConfig, AdvancedProtocolConfig, Serializable {

    private String id;
    private String protocolName;
    private int mode;
    private boolean isServerSide;
    private int ioDirection;
    /**
     * The three sections are created up front and have no setters, so callers change them in place
     * through the getters.
     */
    private HTTPBaseConfig commonConfig = new HTTPBaseConfig();
    private HTTPBaseConfig reqConfig = new HTTPBaseConfig();
    private HTTPBaseConfig respConfig = new HTTPBaseConfig();
    private SecurityConfig security = new SecurityConfig();
    /**
     * Filled only through addAdvancedParam; there is no setter that replaces it.
     */
    private AdvancedParams advancedParams = new AdvancedParams();

    @Override
    public String getID() {
        return id;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public String getProtocolName() {
        return protocolName;
    }

    @Override
    public boolean getServerSide() {
        return isServerSide;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public void setServerSide(boolean isServerSide) {
        this.isServerSide = isServerSide;
    }

    public HTTPBaseConfig getReqConfig() {
        return reqConfig;
    }

    public HTTPBaseConfig getRespConfig() {
        return respConfig;
    }

    public HTTPBaseConfig getCommonConfig() {
        return commonConfig;
    }

    @Override
    public int getIODirection() {
        return ioDirection;
    }

    @Override
    public void setIODirection(int ioDirection) {
        this.ioDirection = ioDirection;
    }

    public SecurityConfig getSecurity() {
        return security;
    }

    public void setSecurity(SecurityConfig security) {
        this.security = security;
    }

    public AdvancedParams getAdvancedParams() {
        return advancedParams;
    }

    @Override
    public void addAdvancedParam(String advancedParamName, String advancedParamValue) {
        // The superclass records the raw pair first, so the pair is kept even if parsing below
        // fails.
        super.addAdvancedParam(advancedParamName, advancedParamValue);
        // Names match case-insensitively, so "READTIMEOUT" with "5000" sets readTimeout to 5000.
        // Unrecognised names are stored only by the superclass. A non-numeric or null value makes
        // Integer.valueOf throw NumberFormatException after the raw pair is already recorded.
        if ("connectionTimeout".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setConnectionTimeout(Integer.valueOf(advancedParamValue));
        } else if ("connPerHostCount".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setConnPerHostCount(Integer.valueOf(advancedParamValue));
        } else if ("maxConnCount".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setMaxConnCount(Integer.valueOf(advancedParamValue));
        } else if ("readBufferSize".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setReadBufferSize(Integer.valueOf(advancedParamValue));
        } else if ("readTimeout".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setReadTimeout(Integer.valueOf(advancedParamValue));
        } else if ("soLinger".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setSoLinger(Integer.valueOf(advancedParamValue));
        } else if ("threadCount".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setThreadCount(Integer.valueOf(advancedParamValue));
        } else if ("writeBufferSize".equalsIgnoreCase(advancedParamName)) {
            advancedParams.setWriteBufferSize(Integer.valueOf(advancedParamValue));
        }
    }

}
