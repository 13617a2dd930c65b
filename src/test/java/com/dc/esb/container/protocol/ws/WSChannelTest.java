package com.dc.esb.container.protocol.ws;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's web service channel (WSChannelConnector on the embedded Jetty): a SOAP request passes the
 * default security (bound to its configuration) and the container's answer, the licence's
 * flux-limit error, comes back; a body that is not SOAP is passed on as it is and answered alike.
 */
public class WSChannelTest {

	@Test
	public void soapRequestsGetTheContainersAnswer() throws Exception {
		int port = Containers.freePort();
		String uri = "http://127.0.0.1:" + port + "/ws/demo";
		Containers.startIn("<protocol><headers><protocolName>WSChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<request><encoding>UTF-8</encoding></request><response><encoding>UTF-8</encoding></response>"
				+ "<common><serverType>jetty</serverType><uri>" + uri + "</uri></common><advanced/>"
				+ "<security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>");
		for (String name : new String[] { "one", "two" }) {
			String answer = post(uri, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<demo><name>" + name + "</name></demo></soapenv:Body></soapenv:Envelope>");
			assertTrue(answer, answer.contains("ESB-E-000055"));
		}
		String answer = post(uri, "not soap");
		assertTrue(answer, answer.contains("ESB-E-000055"));
	}

	static String post(String url, String body) throws Exception {
		return Containers.http(url, "POST", body, "Content-Type", "text/xml; charset=UTF-8", "SOAPAction", "\"\"");
	}
}
