/*
 * Lazily creates one shared ProxyClientConnector on first use; the synchronized getter stops
 * concurrent callers from creating two.
 */
package com.dc.esb.container.proxyservice.broker;

import com.dc.esb.container.core.protocol.IClientConnector;

public class BrokerFactory {
	private static IClientConnector proxyConnector = null;

	public static synchronized IClientConnector getProxyConnector(){
		if (proxyConnector == null) {
			proxyConnector = new ProxyClientConnector();
		}
		return proxyConnector;
	}
}
