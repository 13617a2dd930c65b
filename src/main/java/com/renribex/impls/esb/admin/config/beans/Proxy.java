/*
 * Serializable pairing of a proxy ID with its IPAddress. It is filled through the two-argument
 * constructor, or through setters after the no-argument one, in which case unset fields stay null.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.Serializable;

public class Proxy
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String proxyID;

    private IPAddress address;

    public Proxy()
    {
    }

    public void setAddress( IPAddress address )
    {
        this.address = address;
    }

    public void setProxyID( String proxyID )
    {
        this.proxyID = proxyID;
    }

    public Proxy( String proxyID, IPAddress address )
    {
        this.proxyID = proxyID;
        this.address = address;
    }

    public IPAddress getAddress()
    {
        return this.address;
    }

    public String getProxyID()
    {
        return this.proxyID;
    }
}
