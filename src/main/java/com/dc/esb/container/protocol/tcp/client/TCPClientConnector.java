/*
 * Selects and runs a single ConnectorProxy for the TCP client side. setConfig stores the config
 * and its mode, and start then builds the proxy chosen by mode and connect mode and starts it.
 * send, receive, stop and isStarted all delegate to that proxy, so setConfig must be called before
 * start, and start before send or receive.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;

public class TCPClientConnector implements IClientConnector {

	private TCPProtocolConfig config = null;

	private ConnectorProxy consumerProxy = null;

	/**
	 * Mode is copied from the config in setConfig. Modes 0, 1 and 2 are handled, and any other
	 * value leaves no proxy, so start does nothing and isStarted stays false.
	 */
	private int mode = 0;

	public synchronized void start() throws ConnectException {
		// Mode 0 picks the long or short proxy from the common connect mode. Mode 1 picks long if
		// either the request or the response connect mode is "long". Mode 2 uses the common
		// connect mode again.
		switch (mode) {
		case 0:
			if ("long".equalsIgnoreCase(config.getCommonConfig()
					.getConnectMode())) {
				consumerProxy = new SynLongConsumerProxy(this);
			} else {
				consumerProxy = new SynShortConsumerProxy(this);
			}
			break;
		case 1:
			if ("long".equalsIgnoreCase(config.getReqConfig()
					.getConnectMode())
					|| "long".equalsIgnoreCase(config.getRespConfig()
							.getConnectMode())) {

				consumerProxy = new AsynLongConsumerProxy(this);
			} else {
				consumerProxy = new AsynShortConsumerProxy(this);
			}
			break;
		case 2:
			if ("long".equalsIgnoreCase(config.getCommonConfig()
					.getConnectMode())) {
				consumerProxy = new PAsynLongConsumerProxy(this);
			} else {
				consumerProxy = new PAsynShortConsumerProxy(this);
			}
			break;
		}

		if (consumerProxy != null) {
			consumerProxy.start();
		}
	}

	public synchronized void stop() throws ConnectException {

		if (consumerProxy != null) {
			consumerProxy.stop();
		}
	}

	public TCPProtocolConfig getConfig() {
		return config;
	}

	public int getProtocolMode() {
		return mode;
	}

	public void setConfig(ProtocolConfig config) {
		this.config = (TCPProtocolConfig) config;
		mode = config.getMode();
	}

	public Object receive(IBaseContext context) throws IOException {

		return consumerProxy.receive(context);
	}

	public Object send(IBaseContext context) throws IOException {

		return consumerProxy.send(context);
	}

	public boolean isStarted() {

		// Returns false until start has created a proxy.
		return consumerProxy == null ? false : consumerProxy.isStarted();
	}

}
