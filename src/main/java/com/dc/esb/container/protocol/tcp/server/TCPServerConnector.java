/*
 * Adapts a TCP protocol config into a running server connector by choosing one provider proxy in
 * start and forwarding receive, send, stop and started-state calls to it. setConfig must run
 * before start, because start reads the config to pick the proxy; receive or send before start has
 * no proxy to call. The container NIO switch is checked first, then protocol mode 1 picks an
 * asynchronous proxy and any other mode a blocking one. In each branch a connect mode of "long"
 * (any case) picks the long-connection proxy and anything else the short one.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;

public class TCPServerConnector implements IServerConnector {
	private ConnectorProxy providerProxy = null;
	private TCPProtocolConfig config = null;
	private int mode;

	/**
	 * Picks the provider proxy by NIO switch, protocol mode and connect mode
	 */
	public void start() throws ConnectException {
		if (ContainerConfig.getInstance().isUseNIOOpen()) {
			if ("long".equalsIgnoreCase(config.getCommonConfig().getConnectMode())) {
				this.providerProxy = new NIOLongProviderProxy(this);
			} else {
				this.providerProxy = new NIOShortProviderProxy(this);
			}
		} else {
			if (config.getMode() == 1) {
				// In mode 1 an IO direction of 1 takes the connect mode from the request config;
				// any other direction takes it from the response config.
				boolean isDataIn = (config.getIODirection() == 1);
				TCPBaseConfig cfg = isDataIn ? config.getReqConfig() : config.getRespConfig();
				if ("long".equalsIgnoreCase(cfg.getConnectMode())) {
					this.providerProxy = new AsynLongProviderProxy(this);
				} else {
					this.providerProxy = new AsynShortProviderProxy(this);
				}
			} else {
				if ("long".equalsIgnoreCase(config.getCommonConfig().getConnectMode())) {
					this.providerProxy = new LongProviderProxy(this);
				} else {
					this.providerProxy = new ShortProviderProxy(this);
				}
			}
		}
		if (providerProxy != null) {
			providerProxy.start();
		}
	}

	public void stop() throws ConnectException {
		if (providerProxy != null) {
			providerProxy.stop();
		}
	}

	public ProtocolConfig getConfig() {
		return this.config;
	}

	public void setConfig(ProtocolConfig config) {
		// The cast fails with ClassCastException for any other ProtocolConfig type; the mode is
		// cached so getProtocolMode needs no cast.
		this.config = ((TCPProtocolConfig) config);
		this.mode = config.getMode();
	}

	public int getProtocolMode() {
		return this.mode;
	}

	public Object receive(IBaseContext ctx) throws IOException {
		return providerProxy.receive(ctx);
	}

	public Object send(IBaseContext ctx) throws IOException {
		return providerProxy.send(ctx);
	}

	public boolean isStarted() {
		// Reports false before start has picked a proxy, instead of throwing.
		return (providerProxy == null) ? false : providerProxy.isStarted();
	}
}
