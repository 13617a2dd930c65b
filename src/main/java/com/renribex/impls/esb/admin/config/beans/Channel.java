/*
 * Serializable record for one service channel: a service name, inbound and outbound addresses, a
 * client location, a session count and a delivery mode. All of these are supplied to the single
 * constructor and have no setters, so they are fixed once the object is built.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.Serializable;

public class Channel
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String            delvieryMode;

    private IPAddress         inAddress;

    private ClientLocation    location;

    private IPAddress         outAddress;

    private String            serviceName;

    private int               sessionCount;

    private Router            router;

    public Channel( String serviceName, IPAddress inAddress,
                    IPAddress outAddress, ClientLocation location,
                    int sessionCount, String delvieryMode )
    {
        this.serviceName = serviceName;
        this.inAddress = inAddress;
        this.outAddress = outAddress;
        this.location = location;
        this.delvieryMode = delvieryMode;
        // The session count is stored as given with no range check, so zero or negative values
        // pass straight through to getSessionCount.
        this.sessionCount = sessionCount;
    }

    public IPAddress getInAddress()
    {
        return this.inAddress;
    }

    public ClientLocation getLocation()
    {
        return this.location;
    }

    public IPAddress getOutAddress()
    {
        return this.outAddress;
    }

    public String getServiceName()
    {
        return this.serviceName;
    }

    public String getDelvieryMode()
    {
        return this.delvieryMode;
    }

    public int getSessionCount()
    {
        return this.sessionCount;
    }
}
