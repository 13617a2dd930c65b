package com.dc.esb.container.protocol.http;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's HTTP channel (HTTPChannelConnector on the embedded Jetty, method POST): each POST's body is a
 * request and the container's answer, the licence's flux-limit error, is the response; a GET, which
 * has no body to read, gets the read error.
 */
public class HTTPChannelTest {

	@Test
	public void postsGetTheContainersAnswerAndAGetTheReadError() throws Exception {
		int port = Containers.freePort();
		// The channel listens on this uri, so the test posts to the same address.
		String uri = "http://127.0.0.1:" + port + "/demo";
		Containers.startIn("<protocol><headers><protocolName>HTTPChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<request><serverType>jetty</serverType><method>POST</method><encoding>UTF-8</encoding><action>toBytes</action></request>"
				+ "<common><uri>" + uri + "</uri></common><response><contentType>text/plain</contentType><encoding>UTF-8</encoding><action>toBytes</action></response>"
				+ "<advanced/><security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>");
		for (String name : new String[] { "one", "two" }) {
			String answer = Containers.http(uri, "POST", "<req>" + name + "</req>");
			// Every POST is answered with the flux-limit error, whatever the body holds.
			assertTrue(answer, answer.contains("ErrorCode=ESB-E-000055"));
		}
		// A GET has no body to read, so it gets the read error ESB-E-000042 instead.
		String answer = Containers.http(uri, "GET", null);
		assertTrue(answer, answer.contains("ErrorCode=ESB-E-000042"));
	}
}
