package com.dc.esb.container.protocol.rest;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's REST channel (RESTChannelConnector on the embedded Jetty): a GET's query parameters are the
 * request (one parameter a String, several a String[]), and the container's answer, the licence's
 * flux-limit error, goes back as the response; a GET without parameters gets the read error.
 */
public class RESTChannelTest {

	@Test
	public void getRequestsGetTheContainersAnswer() throws Exception {
		int port = Containers.freePort();
		Containers.startIn("<protocol><headers><protocolName>RESTChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<common><uri>http://127.0.0.1:" + port + "/rest</uri></common>"
				+ "<request><method>get</method><serverType>jetty</serverType><encoding>UTF-8</encoding><action>toString</action></request>"
				+ "<response><contentType>text/plain</contentType><encoding>UTF-8</encoding></response><advanced/></protocol>");
		String base = "http://127.0.0.1:" + port + "/rest/demo";
		String answer = get(base + "?name=one");
		assertTrue(answer, answer.contains("ESB-E-000055"));
		answer = get(base + "?name=two&id=2");
		assertTrue(answer, answer.contains("ESB-E-000055"));
		answer = get(base);
		assertTrue(answer, answer.contains("ESB-E-000042"));
	}

	static String get(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setReadTimeout(20000);
		InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return http.getResponseCode() + " " + buf.toString("UTF-8");
	}
}
