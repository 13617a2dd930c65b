/*
 * In-memory store for parsed bus configuration, implementing IDataStruct. It keeps one flat map
 * per kind of object (addresses, proxies, proxy addresses, routers, client locations, channels)
 * plus two two-level maps, services and mailboxes, whose outer key is a router name. Getters hand
 * out the live maps and setters replace them wholesale, so a caller that fills a returned map is
 * filling this store directly.
 */
package com.renribex.impls.esb.admin.config.beans;

import com.renribex.interfaces.esb.admin.IDataStruct;

import java.util.HashMap;
import java.util.Map;

public class DataStruct implements IDataStruct
{
    private static final long serialVersionUID = 1L;

    /**
     * address and service are created here at declaration and the other six maps in the
     * constructor, so all eight are non-null until a setter replaces one.
     */
    private Map<String,PAddress> address = new HashMap<String,PAddress>();

    private Map<String,Proxy> proxy;

    private Map<String,ProxyAddress> proxyaddress;

    private Map<String,Map<String,Service>> service = new HashMap<String,Map<String,Service>>();

    private Map<String,Router> router;

    private Map<String,Map<String,Mailbox>> mailboxs;

    private Map<String,ClientLocation> clientlocation;

    private Map<String,Channel> channel;

    public DataStruct()
    {
        this.router = new HashMap<String,Router>();
        this.proxy = new HashMap<String,Proxy>();
        this.proxyaddress = new HashMap<String,ProxyAddress>();
        this.clientlocation = new HashMap<String,ClientLocation>();
        this.mailboxs = new HashMap<String,Map<String,Mailbox>>();
        this.channel = new HashMap<String,Channel>();
    }

    public Map<String,PAddress> getAddress()
    {
        return this.address;
    }

    public Map<String,Proxy> getProxy()
    {
        return proxy;
    }

    public Map<String,ProxyAddress> getProxyAddress()
    {
        return proxyaddress;
    }

    public Map<String,Router> getRouter()
    {
        return router;
    }

    /**
     * Returns the inner map for one router, or null when that router has no services entry;
     * nothing is created on a miss.
     */
    public Map<String,Service> getService( String routerName )
    {
        return service.get( routerName );
    }

    public Map<String,Map<String,Mailbox>> getMailboxs()
    {

        return mailboxs;
    }

    /**
     * Same lookup as getService but over mailboxes; returns null when the router name is absent.
     */
    public Map<String,Mailbox> getMailbox( String routerName )
    {

        return mailboxs.get( routerName );

    }

    public Map<String,ClientLocation> getClientLocation()
    {
        return clientlocation;
    }

    public Map<String,Channel> getChannel()
    {
        return this.channel;
    }

    public void setAddress( Map<String,PAddress> address )
    {
        this.address = address;
    }

    public void setProxy( Map<String,Proxy> proxy )
    {
        this.proxy = proxy;
    }

    public void setProxyAddress( Map<String,ProxyAddress> proxyaddress )
    {
        this.proxyaddress = proxyaddress;
    }

    public void setRouter( Map<String,Router> router )
    {
        this.router = router;
    }

    public void setMailbox( Map<String,Map<String,Mailbox>> mailboxs )
    {
        this.mailboxs = mailboxs;

    }

    public void setClientLocation( Map<String,ClientLocation> clientlocation )
    {
        this.clientlocation = clientlocation;
    }

    public void setChannel( Map<String,Channel> channel )
    {
        this.channel = channel;
    }

	@Override
	public Map<String, Map<String, Service>> getServices() {
		return service;
	}

	@Override
	public void setService(Map<String, Map<String, Service>> service) {
		this.service = service;
	}

	@Override
	public void clear() {
		this.address.clear();
		this.service.clear();
		this.router.clear();
		this.proxy.clear();
		this.proxyaddress.clear();
		this.clientlocation.clear();
		this.mailboxs.clear();
		this.channel.clear();
	}
}
