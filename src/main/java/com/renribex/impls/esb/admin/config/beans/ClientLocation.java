/*
 * Serializable bean describing where a client sits: a location string, inbound and outbound
 * addresses, a delivery mode and a session count. It can be filled in one go through the
 * five-argument constructor, or step by step through setters after the no-argument constructor. In
 * the second case any field left unset stays null, and sessionCount stays 0. Getters return the
 * stored references unchanged.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.Serializable;

public class ClientLocation
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Capitalised field name; setLocation and the constructor assign it without this., which works
     * because their lower-case parameter does not shadow it.
     */
    private String            Location;

    private IPAddress         inAddress;

    private IPAddress         outAddress;

    private String            deliveryMode;

    private int               sessionCount;

    public ClientLocation()
    {
    }

    public void setDeliveryMode( String deliveryMode )
    {
        this.deliveryMode = deliveryMode;
    }

    public void setInAddress( IPAddress inAddress )
    {
        this.inAddress = inAddress;
    }

    public void setLocation( String location )
    {
        Location = location;
    }

    public void setOutAddress( IPAddress outAddress )
    {
        this.outAddress = outAddress;
    }

    public void setSessionCount( int sessionCount )
    {
        this.sessionCount = sessionCount;
    }

    public ClientLocation( String location, IPAddress inAddress,
                           IPAddress outAddress, String deliveryMode,
                           int sessionCount )
    {
        Location = location;
        this.inAddress = inAddress;
        this.outAddress = outAddress;
        this.deliveryMode = deliveryMode;
        this.sessionCount = sessionCount;
    }

    public IPAddress getInAddress()
    {
        return this.inAddress;
    }

    public IPAddress getOutAddress()
    {
        return this.outAddress;
    }

    public String getLocation()
    {
        return this.Location;
    }

    public String getDeliveryMode()
    {
        return deliveryMode;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }
}
