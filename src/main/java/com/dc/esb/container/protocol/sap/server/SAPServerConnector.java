/*
 * Server-side connector that, in mode 0, creates a SynSAPProvideProxy, passing itself rather than
 * the config, and forwards start, stop, send and receive to it. setConfig must run before start,
 * since start picks the proxy by the mode it stored.
 */
package com.dc.esb.container.protocol.sap.server;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.reversal.exception.NotSupportedException;

import java.io.IOException;

public class SAPServerConnector implements IServerConnector {
	private boolean isStarted = false;
	private SAPProtocolConfig config;
	private int mode = 0;

	private ConnectorProxy consumerProxy = null;

	public ProtocolConfig getConfig() {
		return config;
	}

	public int getProtocolMode() {
		return mode;
	}

	/**
	 * Throws NullPointerException if start has not run, or ran with a mode other than 0, 1 or 2,
	 * because no proxy exists then.
	 */
	public Object receive(IBaseContext context) throws IOException {
		return consumerProxy.receive(context);
	}

	public Object send(IBaseContext context) throws IOException {
		return consumerProxy.send(context);
	}

	public void setConfig(ProtocolConfig config) {
		this.config = (SAPProtocolConfig) config;
		this.mode = config.getMode();
		
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void start() throws ConnectException {
		if (!isStarted) {
			// Modes 1 and 2 are refused, so the connector is not marked started without a proxy.
			switch (mode) {
			case 0:
				consumerProxy = new SynSAPProvideProxy(this);
				break;
			case 1:
				// only synchronous mode is supported
				NotSupportedException ne = new NotSupportedException(
						"NotSupported  ASYNCHRONOUS !");
				throw new ConnectException(ne);
			case 2:
				NotSupportedException ne1 = new NotSupportedException(
						"NotSupported  PSEUDO_ASYNCHRONOUS !");
				throw new ConnectException(ne1);
			}
			if (consumerProxy != null) {
				consumerProxy.start();
			}
			// A mode other than 0, 1 or 2 can reach here with no proxy, yet the connector is still
			// marked started.
			isStarted = true;
		}
	}

	public void stop() throws ConnectException {
		// Stopping an unstarted connector does nothing. consumerProxy is kept, so a later start in
		// mode 0 builds a new one.
		if (isStarted) {
			if (consumerProxy != null) {
				consumerProxy.stop();
			}
			isStarted = false;
		}
	}

}
