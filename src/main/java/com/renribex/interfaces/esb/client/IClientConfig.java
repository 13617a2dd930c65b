/*
 * Client configuration contract exposing the service name, location and invoker as strings, along
 * with inbox and outbox addresses that can be replaced and an IServices value.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;

/**
 * Property keys under com.renribex.esb.client name the location, service name and invoker class.
 */
public abstract interface IClientConfig {
	/**
	 * CLIENT_INBOX and CLIENT_OUTBOX are short plain keys, unlike the three dotted keys that
	 * follow.
	 */
	public static final String CLIENT_INBOX = "inbox";
	public static final String CLIENT_OUTBOX = "outbox";
	public static final String CLIENT_LOCATION = "com.renribex.esb.client.location";
	public static final String CLIENT_SERVICE_NAME = "com.renribex.esb.client.service.name";
	public static final String CLIENT_SERVICE_INVOKER = "com.renribex.esb.client.service.invoker";

	public abstract String getServiceName();

	public abstract String getLocation();

	public abstract IAddress getInbox();

	public abstract void setInbox(IAddress paramIAddress);

	public abstract IAddress getOutbox();

	public abstract void setOutbox(IAddress paramIAddress);

	public abstract String getServiceInvoker();

	public abstract IServices getServices();
}
