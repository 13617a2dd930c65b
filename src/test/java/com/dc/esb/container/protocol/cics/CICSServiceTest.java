package com.dc.esb.container.protocol.cics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;

/**
 * OUT's CICS client (CICSConnector) behind the connector limit, its configuration loaded from its
 * own root (protocol.cics, protocolName as an attribute): the request is split into the commarea's
 * head and body, the program named by its characters 0-8 is called through the gateway stand-in,
 * which refuses the call (no CICS region), and the refusal is the service's error.
 */
public class CICSServiceTest {

	@Test
	public void theGatewaysRefusalIsTheServicesError() throws Exception {
		Containers.startOut("<protocol.cics protocolName=\"CICSConnector\" id=\"demo_out\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\">"
				+ "<common ip=\"127.0.0.1\" port=\"" + Containers.freePort() + "\" properties=\"servername=CICSA;user=esb;password=esb;separateIndex=8;beginIndex=0;endIndex=8\"/>"
				+ "</protocol.cics>");
		// a configuration without properties, saved with properties="", reads back
		CICSProtocolConfig config = new CICSProtocolProcessor().read(new java.io.StringReader("<protocol.cics protocolName=\"CICSConnector\" "
				+ "id=\"demo_out\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\"><common ip=\"127.0.0.1\" port=\"2006\" properties=\"\"/></protocol.cics>"));
		assertEquals(2006, config.getPort());
		assertTrue(config.getCicsProperty().isEmpty());
		for (String request : new String[] { "PROG0001BODY", "PROG0002DATA" }) {
			ITransferableContext context = Containers.callService(request.getBytes("UTF-8"));
			String message = context.getDelocalizedValue("message");
			assertFalse(message, ESBCodes.isSuccessful(context));
			assertTrue(message, message.contains("call CICS program " + request.substring(0, 8) + " failed: no CICS region"));
		}
	}
}
