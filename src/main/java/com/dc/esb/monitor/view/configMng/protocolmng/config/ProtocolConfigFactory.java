package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;

/**
 * One implementation per protocol family, chosen by type through ProtocolConfigFactoryManager.
 */
public interface ProtocolConfigFactory {
	//goal: this method will create ProtocolConfig Instance by protocol type.
	public ProtocolConfig createProtocolConfig(String type);
	
	//goal:create protocol config page using or next by server side or client side protocol type.
	public String createProtocolPage(String protocolType, int usenext);
}
