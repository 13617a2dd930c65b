/*
 * Implements the client connector by delegating to a consumer proxy that it chooses from the
 * protocol mode. setConfig records the HTTP config and its mode, and start builds and starts
 * either the asynchronous or the synchronous proxy. send, receive and isStarted then forward to
 * that proxy.
 */
package com.dc.esb.container.protocol.http.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;

public class HTTPClientConnector implements IClientConnector {
	private HTTPProtocolConfig config;
	private ConnectorProxy consumerProxy = null;
	/**
	 * Stays 0 until setConfig runs, so calling start first always gives the synchronous proxy.
	 */
	private int mode = 0;

	public synchronized void start() throws ConnectException {
		// Mode 2 selects the asynchronous proxy; 0, 1 or any other value selects the synchronous
		// one.
		switch (mode) {
		// 异步发送模式
		case 2:
			consumerProxy = new PAsynHTTPConsumerProxy(this);
			break;
		default:
			consumerProxy = new SynHTTPConsumerProxy(this);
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

	public HTTPProtocolConfig getConfig() {
		return config;
	}

	public int getProtocolMode() {
		return mode;
	}

	public void setConfig(ProtocolConfig config) {
		this.config = (HTTPProtocolConfig) config;
		this.mode = config.getMode();
	}

	/**
	 * Requires a prior start, because it calls the proxy directly without checking its state.
	 */
	public Object receive(IBaseContext context) throws IOException {
		return consumerProxy.receive(context);
	}

	public Object send(IBaseContext context) throws IOException {
		// Before failing, records error ESB-E-000043 on the context with the cluster.identify
		// value, so the caller sees the error both on the context and in the thrown IOException.
		if (!isStarted()) {
			String loopID = ESBConfig.getConfig().getProperty("cluster.identify");
			String msg = "协议没有启动，发送数据失败,loopid=" + loopID + ",context  = " + context.toString();
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		return consumerProxy.send(context);
	}

	@Override
	public boolean isStarted() {
		return consumerProxy == null ? false : consumerProxy.isStarted();
	}
}
