/*
 * Holds two lists of ESBProcessboxStruct entries, returned by getInboxs and getProxys. The
 * no-argument form starts both empty; the other constructor stores the caller's lists directly, so
 * later edits to them are visible here.
 */
package com.renribex.impls.esb.admin.config.beans;

import java.util.ArrayList;
import java.util.List;

public class ESBProcessboxBeans
{
	private List<ESBProcessboxStruct> inboxs = new ArrayList<ESBProcessboxStruct> ();
	
	private List<ESBProcessboxStruct> proxy = new ArrayList<ESBProcessboxStruct>();
    
    public ESBProcessboxBeans()
    {
    }

    public ESBProcessboxBeans( List<ESBProcessboxStruct> inbox,List<ESBProcessboxStruct> proxy  )
    {
    	this.inboxs = inbox;
    	this.proxy = proxy;
    }
    
    public List<ESBProcessboxStruct> getInboxs()
    {
        return inboxs;
    } 
    
    public List<ESBProcessboxStruct> getProxys()
    {
        return proxy;
    }
}
