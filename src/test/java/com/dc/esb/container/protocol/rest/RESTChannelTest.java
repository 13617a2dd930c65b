package com.dc.esb.container.protocol.rest;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's REST channel (RESTChannelConnector on the embedded Jetty): a GET's query parameters are the
 * request (one parameter a String, several a String[]), and the container's answer, the licence's
 * flux-limit error, goes back as the response in the response's encoding (GBK); a GET without
 * parameters gets the read error.
 */
public class RESTChannelTest {

	@Test
	public void getRequestsGetTheContainersAnswer() throws Exception {
		int port = Containers.freePort();
		Containers.startIn("<protocol><headers><protocolName>RESTChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<common><uri>http://127.0.0.1:" + port + "/rest</uri></common>"
				+ "<request><method>get</method><serverType>jetty</serverType><encoding>UTF-8</encoding><action>toString</action></request>"
				+ "<response><contentType>text/plain</contentType><encoding>GBK</encoding></response><advanced/></protocol>");
		String base = "http://127.0.0.1:" + port + "/rest/demo";
		String answer = Containers.http(base + "?name=one", "GET", null);
		assertTrue(answer, answer.contains("ESB-E-000055"));
		answer = Containers.http(base + "?name=two&id=2", "GET", null);
		assertTrue(answer, answer.contains("ESB-E-000055"));
		answer = Containers.http(base, "GET", null);
		assertTrue(answer, answer.contains("ESB-E-000042"));
	}
}
