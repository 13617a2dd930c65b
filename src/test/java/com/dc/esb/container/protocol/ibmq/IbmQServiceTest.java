package com.dc.esb.container.protocol.ibmq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ProtocolConfigManager;

/**
 * OUT's IBM MQ client (IbmQServiceConnector) loads its configuration from its own JAXB root
 * (protocol.ibmq, protocolName as an attribute) in configurations/; no queue manager runs on this
 * machine, so the client reaches none.
 */
public class IbmQServiceTest {

	@Test
	public void theConfigurationLoadsFromItsOwnRoot() throws Exception {
		String url = "127.0.0.1:" + Containers.freePort() + "/DEV.APP.SVRCONN";
		try {
			Containers.startOut("<protocol.ibmq id=\"demo_out\" protocolName=\"IbmQServiceConnector\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\">"
					+ "<common/><request providerUrl=\"" + url + "\" connectionFactory=\"QM1\" queueName=\"DEV.QUEUE.1\" waitTime=\"2000\"/>"
					+ "<response providerUrl=\"" + url + "\" connectionFactory=\"QM1\" queueName=\"DEV.QUEUE.2\" waitTime=\"2000\"/><reconn count=\"0\"/></protocol.ibmq>");
		} catch (Exception refused) {
			refused.printStackTrace();
		}
		IbmQProtocolConfig config = (IbmQProtocolConfig) ProtocolConfigManager.getInstance().getConfig("demo_out");
		assertEquals("IbmQServiceConnector", config.getProtocolName());
	}
}
