/*
 * Serializable holder of the admin configuration model, with flat string-keyed maps for addresses,
 * proxies, proxy addresses, routers, client locations and channels, and two-level maps for
 * services and mailboxes. Each map has a getter and a setter, and clear is declared on top.
 */
package com.renribex.interfaces.esb.admin;

import com.renribex.impls.esb.admin.config.beans.Channel;
import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.Mailbox;
import com.renribex.impls.esb.admin.config.beans.PAddress;
import com.renribex.impls.esb.admin.config.beans.Proxy;
import com.renribex.impls.esb.admin.config.beans.ProxyAddress;
import com.renribex.impls.esb.admin.config.beans.Router;
import com.renribex.impls.esb.admin.config.beans.Service;

import java.io.Serializable;
import java.util.Map;

public abstract interface IDataStruct extends Serializable {
	public abstract Map<String, PAddress> getAddress();

	public abstract Map<String, Proxy> getProxy();

	public abstract Map<String, ProxyAddress> getProxyAddress();

	public abstract Map<String, Router> getRouter();

	/**
	 * Returns one inner service map selected by a string key, while getServices returns the whole
	 * outer map whose values are these inner maps.
	 */
	public abstract Map<String, Service> getService(String paramString);

	public abstract Map<String, Map<String, Service>> getServices();

	/**
	 * Mailboxes have the same two-level shape as services, with one inner map per outer key.
	 */
	public abstract Map<String, Mailbox> getMailbox(String paramString);

	public abstract Map<String, Map<String, Mailbox>> getMailboxs();

	public abstract Map<String, ClientLocation> getClientLocation();

	public abstract Map<String, Channel> getChannel();

	public abstract void setAddress(Map<String, PAddress> paramMap);

	public abstract void setProxy(Map<String, Proxy> paramMap);

	public abstract void setProxyAddress(Map<String, ProxyAddress> paramMap);

	public abstract void setRouter(Map<String, Router> paramMap);

	/**
	 * Takes the whole nested map, unlike getService, which takes a single key.
	 */
	public abstract void setService(Map<String, Map<String, Service>> paramMap);

	public abstract void setMailbox(Map<String, Map<String, Mailbox>> paramMap);

	public abstract void setClientLocation(
			Map<String, ClientLocation> paramMap);

	public abstract void setChannel(Map<String, Channel> paramMap);

	public abstract void clear();
}
