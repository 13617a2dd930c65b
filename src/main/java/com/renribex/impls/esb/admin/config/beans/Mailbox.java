/*
 * Serializable record of one mailbox: its id, the Router it belongs to, an address, a delivery
 * mode and a session count. All of these are given to the single constructor and afterwards only
 * read back through getters.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IPAddress;

import java.io.Serializable;

public class Mailbox
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String id;

    private String deliveryMode;

    private IPAddress address;

    private int sessionCount;

    /**
     * A direct reference to the Router object rather than its name.
     */
    private Router router;

    public Mailbox( String id, Router router, IPAddress address,
                    String deliveryMode, int sessionCount )

    {

        this.address = address;
        this.router = router;
        this.id = id;
        this.deliveryMode = deliveryMode;
        this.sessionCount = sessionCount;
    }

    public IPAddress getAddress()
    {
        return address;
    }

    public String getId()
    {
        return id;
    }

    public Router getRouter()
    {
        return router;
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
