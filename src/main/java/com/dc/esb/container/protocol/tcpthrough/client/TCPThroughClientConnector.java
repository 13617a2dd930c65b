/*
 * Client-side IClientConnector that delegates send and receive to an ASynConsumerProxy built in
 * start from the current config, so setConfig must come before start. Before the first start,
 * consumerProxy is null and send or receive throw NullPointerException.
 */
package com.dc.esb.container.protocol.tcpthrough.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;

public class TCPThroughClientConnector implements IClientConnector {

	private ConnectorProxy consumerProxy = null;
	private TCPProtocolConfig config = null;
	private int mode = 1;
	private boolean isStarted = false;

	@Override
	public void start() throws ConnectException {
		if (!isStarted) {
			// Each start after a stop builds a fresh proxy with an empty connection pool and the
			// config current at that moment.
			consumerProxy = new ASynConsumerProxy(this, config);
			isStarted = true;
			consumerProxy.start();
		}

	}

	@Override
	public ProtocolConfig getConfig() {

		return config;
	}

	@Override
	public int getProtocolMode() {

		return mode;
	}

	@Override
	public boolean isStarted() {

		return isStarted;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {

		return consumerProxy.receive(context);
	}

	@Override
	public Object send(IBaseContext context) throws IOException {

		return consumerProxy.send(context);
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		// The cast throws ClassCastException for any config that is not a TCPProtocolConfig.
		this.config = (TCPProtocolConfig) config;

	}

	@Override
	public void stop() throws ConnectException {
		if (isStarted) {
			if (consumerProxy != null) {
				consumerProxy.stop();
			}
			isStarted = false;
		}

	}

}
