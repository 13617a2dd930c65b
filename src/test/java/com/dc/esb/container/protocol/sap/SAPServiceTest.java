package com.dc.esb.container.protocol.sap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.sap.client.SAPClientConnector;

/**
 * OUT's SAP client (SAPServiceConnector) behind the connector limit: the destination takes its
 * logon (application server host) from the configuration, and the JCo stand-in (no SAP system)
 * refuses it, so demo_service's call ends in that refusal.
 */
public class SAPServiceTest {

	@Test
	public void theCallIsRefusedWithoutAnSAPSystem() throws Exception {
		Containers.startOut("<protocol><headers><protocolName>SAPServiceConnector</protocolName><id>demo_out</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
				+ "<common><ashost>127.0.0.1</ashost><sysnr>00</sysnr><client>100</client><user>esb</user><passwd>esb</passwd>"
				+ "<connectionPoolsize>2</connectionPoolsize></common>"
				+ "<request><functionName>Z_DEMO</functionName></request><advanced/></protocol>");
		ITransferableContext context = Containers.callService("<req>sap</req>".getBytes("UTF-8"));
		assertFalse(ESBCodes.isSuccessful(context));
		String message = context.getDelocalizedValue("message");
		assertTrue(message, message.contains("no SAP application server answers for destination demo_out (127.0.0.1)"));
	}

	/** An asynchronous SAP client is refused at its start, as only synchronous calls are made. */
	@Test
	public void anAsynchronousClientIsRefusedAtItsStart() throws Exception {
		SAPClientConnector connector = new SAPClientConnector();
		connector.setConfig(new SAPProtocolProcessor().read(new StringReader("<protocol><headers><protocolName>SAPServiceConnector</protocolName>"
				+ "<id>demo_out</id><mode>asynchronous</mode><ioDirection>DataOut</ioDirection><side>client</side></headers>"
				+ "<common><ashost>127.0.0.1</ashost><sysnr>00</sysnr><client>100</client><user>esb</user><passwd>esb</passwd></common>"
				+ "<request><functionName>Z_DEMO</functionName></request><advanced/></protocol>")));
		try {
			connector.start();
			fail("started without a proxy");
		} catch (ConnectException e) {
			assertFalse(connector.isStarted());
		}
	}
}
