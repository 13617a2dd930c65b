package com.dc.esb.container.protocol.cics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's CICS client (CICSConnector) behind the connector limit, its configuration loaded from its
 * own root (protocol.cics, protocolName as an attribute): the request is split into the commarea's
 * head and body, the program named by its characters 0-8 is called through the gateway stand-in,
 * which refuses the call (no CICS region), and the commarea comes back as the answer.
 */
public class CICSServiceTest {

	@Test
	public void theCommareaComesBackFromTheGateway() throws Exception {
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
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			assertEquals(request, ContextDataHelper.drawOriginalObject(context));
		}
	}
}
