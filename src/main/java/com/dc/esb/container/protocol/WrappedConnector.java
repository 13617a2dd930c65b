/*
 * Wraps an IConnector together with a started flag. isStarted asks the connector itself, so
 * setConnector must be called first. setStarted only records the local flag.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.core.protocol.IConnector;

public class WrappedConnector
{
	private IConnector connector = null;

	private boolean started = false;
	
	public IConnector getConnector()
	{
		return connector;
	}

	public void setConnector(IConnector connector)
	{
		this.connector = connector;
	}

	public boolean isStarted()
	{
		return connector.isStarted();
	}

	public void setStarted(boolean started)
	{
		this.started = started;
	}
}
