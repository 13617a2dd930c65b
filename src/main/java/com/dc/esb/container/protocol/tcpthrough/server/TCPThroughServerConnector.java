/*
 * Server connector that, on start, builds an ASynProviderProxy around itself and then forwards
 * send, receive and stop to it. The proxy reads the TCP config through getConfig in its
 * constructor, so setConfig must be called before start.
 */
package com.dc.esb.container.protocol.tcpthrough.server;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;

public class TCPThroughServerConnector implements IServerConnector {

	private ConnectorProxy providerProxy = null;
	private TCPProtocolConfig config = null;
	/**
	 * 定义协议的运行模式
	 */
	private int mode = 1;
	private boolean isStarted = false ;
	public void start() throws ConnectException {
		if (!isStarted) {
			providerProxy = new ASynProviderProxy(this);

			if (providerProxy != null)
				providerProxy.start();
		}

		// Set even if the connector was already started.
		isStarted = true;
	}

	public void stop() throws ConnectException {
		if (isStarted && providerProxy != null)
			providerProxy.stop();

		isStarted = false;
	}

	public ProtocolConfig getConfig() {
		return this.config;
	}

	public void setConfig(ProtocolConfig config) {
		this.config = (TCPProtocolConfig) config;
	}

	public int getProtocolMode() {
		return this.mode;
	}

	public Object receive(IBaseContext context) throws IOException {
		return this.providerProxy.receive(context);
	}

	public Object send(IBaseContext context) throws IOException {
		return this.providerProxy.send(context);
	}

	public boolean isStarted() {
		// Reports the proxy's state, not this class's own flag.
		return providerProxy == null ? false : this.providerProxy.isStarted();
	}

}
