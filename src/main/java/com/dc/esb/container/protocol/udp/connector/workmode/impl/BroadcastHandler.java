/*
 * Opens the socket the same way as UnicastHandler, then enables SO_BROADCAST so that packets can
 * go to broadcast addresses.
 */
package com.dc.esb.container.protocol.udp.connector.workmode.impl;

import com.dc.esb.container.protocol.udp.UDPProtocolConfig;

public class BroadcastHandler extends UnicastHandler {
	
	/**
	 * 构造函数
	 * @param config
	 */
	public BroadcastHandler(UDPProtocolConfig config) {
		super(config);
	}

	@Override
	protected void createSocket() throws Exception {
		super.createSocket();
		getSocket().setBroadcast(true);
	}
}
