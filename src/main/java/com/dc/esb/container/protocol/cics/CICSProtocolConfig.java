/*
 * Holds one CICS endpoint's settings, which CICSProtocolProcessor reads from and writes to XML:
 * identity, mode, side, I/O direction, host, port and free-form key/value properties.
 * CICSClientConnector takes host, port and properties from it when it calls the CICS program.
 */
package com.dc.esb.container.protocol.cics;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.hostmapping.HostMappingManager;

import java.util.Properties;

public class CICSProtocolConfig implements ProtocolConfig {

    private String id;
    private String protocolName;
    /**
     * 0 synchronous, 1 asynchronous, 2 pseudo-asynchronous, following the processor's mapping; it
     * defaults to 0.
     */
    private int mode;
    private boolean isServerSide;
    /**
     * 0 DataIn/DataOut, 1 DataIn, 2 DataOut, following the processor's mapping.
     */
    private int ioDirection;
    private String ip = "127.0.0.1";
    /**
     * Holds connector keys such as servername, user, password, separateIndex, beginIndex and
     * endIndex.
     */
    private Properties cicsProperty = new Properties();
    
    public Properties getCicsProperty() {
        return cicsProperty;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        // The given address goes through HostMappingManager, so getIp can return something other
        // than what was passed in.
        this.ip = HostMappingManager.getInstance().mapping(ip);
    }
    /**
     * Stays 9999, like the default ip, when no common element supplies a value.
     */
    private int port = 9999;
    
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getID() {
        return id;
    }
    public int getMode() {
        return mode;
    }
    public String getProtocolName() {
        return protocolName;
    }
    public boolean getServerSide() {
        return isServerSide;
    }
    public void setID(String id) {
        this.id = id;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }
    public void setServerSide(boolean isServerSide) {
        this.isServerSide = isServerSide;
    }
    public int getIODirection() {
        return ioDirection;
    }
    public void setIODirection(int ioDirection) {
        this.ioDirection = ioDirection;
    }

}
