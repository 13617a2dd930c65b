/*
 * Holds connection-pool helpers for the service call path.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.ConnectorManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Client;
import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * 执行请求服务
 */
public class ProxyInvoker {

	public static void init(String hostName, int port) {
	}

	/**
	 * 停止长连接
	 */
	public static void stop() {

		Client client = null;

		// Takes clients from ConnectorManager until it returns null, stopping each one.
		while ((client = ConnectorManager.getClient()) != null) {
			client.stop();
			client = null;
		}
	}

	/**
	 * Bitwise OR of the main and sub disable flags, computed once at class load.
	 */
	public static final Integer ALLBROKEN = ConnectorManager.getMAIN_DISABLE()

	| ConnectorManager.getSUB_DISABLE();

	public static Object doInvoke(ExchangeMessage exchangeMessage) {
		return null;
	}
}
