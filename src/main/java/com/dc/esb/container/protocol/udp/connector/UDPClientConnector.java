/*
 * Adapts the client connector contract to a UDP client proxy. The config is kept here, and the
 * other calls go to a proxy built with this connector. The proxy reads the config back through
 * getConnector, so setConfig must run before start, because the proxy's start builds its handler
 * from that config.
 */
package com.dc.esb.container.protocol.udp.connector;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.udp.connector.proxy.UDPClientProviderProxy;

import java.io.IOException;

public class UDPClientConnector implements IClientConnector {

	private ProtocolConfig config;
	/**
	 * Created once per connector, so a stop followed by a start reuses this same proxy.
	 */
	private UDPClientProviderProxy proxy = new UDPClientProviderProxy(this);

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = config;
	}

	@Override
	public ProtocolConfig getConfig() {
		return config;
	}

	@Override
	public void start() throws ConnectException {
		proxy.start();
	}

	@Override
	public void stop() throws ConnectException {
		proxy.stop();
	}

	@Override
	public boolean isStarted() {
		return proxy.isStarted();
	}

	@Override
	public int getProtocolMode() {
		// Throws NullPointerException if called before setConfig.
		return this.config.getMode();
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		// The client proxy's receive always returns null; replies are returned from send instead.
		return proxy.receive(context);
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		return proxy.send(context);
	}

}
