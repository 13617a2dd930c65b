/*
 * Builds a bridge protocol config with the given type as protocol name and an IO direction of 0,
 * then picks its page.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.bridge.BridgeProtocolConfig;

public class BridgeProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_BRIDGE_CLIENT = "BridgeClient.xhtml";

	public ProtocolConfig createProtocolConfig(String type) {
		BridgeProtocolConfig temp = new BridgeProtocolConfig();
		temp.setProtocolName(type);
		// Only BridgeChannelConnector is server side; any other type name is client side.
		if ("BridgeChannelConnector".equals(type)) {
			temp.setServerSide(true);
		} else {
			temp.setServerSide(false);
		}
		temp.setIODirection(0);
		return temp;
	}

	/**
	 * The mode is ignored. Only BridgeServiceConnector gets a page; BridgeChannelConnector and any
	 * other type get an empty string.
	 */
	public String createProtocolPage(String type, int mode) {
		String page = "";
		if ("BridgeServiceConnector".equals(type)) {
			page = PAGE_BRIDGE_CLIENT;
		}
		return page;
	}

}
