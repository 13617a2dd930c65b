package com.dc.esb.monitor.view.configMng.protocolmng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renribex.impls.esb.ESBConfig;

import org.junit.Test;

/**
 * A protocol of the console's protocol screen takes its config and page from the factory that the
 * console's conf/ProtocolConfigFactory.xml names for its type.
 */
public class ProtocolTest {

	@Test
	public void aBridgeServiceConnectorIsClientSideOnTheClientPage() {
		ESBConfig.setRoot("deploy/configs/console");
		Protocol p = new Protocol();
		p.setType("BridgeServiceConnector");
		assertFalse(p.getCurProtocol().getServerSide());
		assertEquals("BridgeClient.xhtml", p.getCurProtocolPage());
	}
}
