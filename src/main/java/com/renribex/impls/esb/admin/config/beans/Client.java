/*
 * Pairs two lists of ClientStruct entries, inbox and outbox. The no-argument form starts both
 * empty, while the other constructor keeps the caller's own lists, so later changes to them show
 * through the getters.
 */
package com.renribex.impls.esb.admin.config.beans;

import java.util.ArrayList;
import java.util.List;


public class Client
{

    private List<ClientStruct> inboxs = new ArrayList<ClientStruct>();

    private List<ClientStruct> outboxs = new ArrayList<ClientStruct>();

    public Client()
    {
    }

    public Client( List<ClientStruct> inbox,List<ClientStruct> outbox)
    {
        this.inboxs = inbox;
        this.outboxs = outbox;
    }

    public List<ClientStruct> getInboxs()
    {
        return inboxs;
    } 
    
    public List<ClientStruct> getOutboxs()
    {
        return outboxs;
    }

}
