package com.dc.esb.container.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.common.impls.CommonInputCheck;

/**
 * IN's HTTP channel (HTTPChannelConnector on the embedded Jetty, method POST): each POST's body is a
 * request and the container's answer, the licence's flux-limit error, is the response; a GET, which
 * has no body to read, gets the read error; a backend's answer relayed through HTTPTransfer keeps
 * each header of one name.
 */
public class HTTPChannelTest {

	@Test
	public void postsGetTheContainersAnswerAndAGetTheReadError() throws Exception {
		int port = Containers.freePort();
		String uri = "http://127.0.0.1:" + port + "/demo";
		Containers.startIn("<protocol><headers><protocolName>HTTPChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<request><serverType>jetty</serverType><method>POST</method><encoding>UTF-8</encoding><action>toBytes</action></request>"
				+ "<common><uri>" + uri + "</uri></common><response><contentType>text/plain</contentType><encoding>UTF-8</encoding><action>toBytes</action></response>"
				+ "<advanced/><security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>");
		for (String name : new String[] { "one", "two" }) {
			String answer = Containers.http(uri, "POST", "<req>" + name + "</req>");
			assertTrue(answer, answer.contains("ErrorCode=ESB-E-000055"));
		}
		String answer = Containers.http(uri, "GET", null);
		assertTrue(answer, answer.contains("ErrorCode=ESB-E-000042"));
	}

	/** A request past the channel's threshold is handed on as a stream that holds all its bytes. */
	@Test
	public void aRequestPastTheThresholdKeepsAllItsBytes() throws Exception {
		HTTPProtocolConfig config = new HTTPProtocolConfig();
		config.addAdvancedParam("threshold", "1500");
		byte[] request = new byte[3000];
		Arrays.fill(request, (byte) 'x');
		CommonInputCheck check = new CommonInputCheck(new ByteArrayInputStream(request), config);
		assertTrue(check.overflow());
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		InputStream in = check.getInput();
		for (int b; (b = in.read()) != -1;) {
			read.write(b);
		}
		assertArrayEquals(request, read.toByteArray());
	}

	/** A backend's answer that sets two cookies reaches the client, through HTTPTransfer, with both. */
	@Test
	public void aRelayedAnswerKeepsEachHeaderOfOneName() throws Exception {
		BasicHttpResponse backend = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		backend.addHeader("Set-Cookie", "a=1");
		backend.addHeader("Set-Cookie", "b=2");
		Server server = new Server(Containers.freePort());
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) {
				HTTPTransfer.setResponseHeader(response, HTTPTransfer.copyResponseHeader(backend, new HashMap<String, String>(),
						"http://127.0.0.1/demo", "demo", request.getRequestURL().toString()));
				base.setHandled(true);
			}
		});
		server.start();
		try {
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getConnectors()[0].getPort() + "/demo").openConnection();
			assertEquals(new TreeSet<String>(Arrays.asList("a=1", "b=2")), new TreeSet<String>(http.getHeaderFields().get("Set-Cookie")));
		} finally {
			server.stop();
		}
	}
}
