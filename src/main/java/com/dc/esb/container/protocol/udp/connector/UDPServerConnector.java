/*
 * Server-side UDP connector. It holds the config and, on start, builds a UDPBioProviderProxy bound
 * to itself. That proxy's background loop receives datagrams and hands them to the adaptor frame,
 * and the connector's send, receive and status calls are passed on to it.
 */
package com.dc.esb.container.protocol.udp.connector;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.udp.connector.proxy.UDPBioProviderProxy;

import java.io.IOException;

/**
 * UDP服务连接器(客户方即服务提供方)
 *
 */
public class UDPServerConnector implements IServerConnector {
	private ProtocolConfig config;

	private ConnectorProxy proxy;

	public ProtocolConfig getConfig() {
		return config;
	}

	public int getProtocolMode() {
		return this.config.getMode();
	}

	public boolean isStarted() {
		// Reports false until the first start, because the proxy is only created there.
		return (proxy == null) ? false : proxy.isStarted();
	}

	public Object receive(IBaseContext context) throws IOException {
		// Before the first start the proxy is null, so receive and send throw
		// NullPointerException.
		return proxy.receive(context);
	}

	public Object send(IBaseContext context) throws IOException {
		return proxy.send(context);
	}

	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	public void start() throws ConnectException {
		// A new proxy is created on every call, replacing whatever proxy was held before.
		proxy = new UDPBioProviderProxy(this);
		if (proxy != null) {
			proxy.start();
		}
	}

	public void stop() throws ConnectException {
		// After stop the proxy stays assigned, so isStarted then reflects that proxy's own flag.
		if (proxy != null) {
			proxy.stop();
		}
	}

	public ConnectorProxy getProxy() {
		return proxy;
	}
}
