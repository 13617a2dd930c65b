package com.dc.esb.container.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's HTTP client (HTTPServiceConnector) behind the connector limit: demo_service's request is
 * posted to a Jetty server on this machine and its answer comes back, through a pool of
 * maxConnCount connections in all, connPerHostCount to the one host; an answer without a length,
 * ended by closing the connection, comes back too; a request that is a String (as an XML
 * transform leaves it) goes in the request's encoding (GBK); the cookies in the request's context
 * (HTTP_COOKIES) go to the server.
 */
public class HTTPServiceTest {

	@Test
	public void requestsReachTheServerAndTheAnswerComesBack() throws Exception {
		Server server = new Server(Containers.freePort());
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				byte[] body = read(request.getInputStream());
				response.setContentType("text/plain");
				if (new String(body, "UTF-8").contains("closing")) {
					response.setHeader("Connection", "close");
					response.flushBuffer();
				}
				String cookie = request.getHeader("Cookie");
				response.getOutputStream().write(("ANSWER:" + request.getMethod() + " " + new String(body, "UTF-8") + (cookie == null ? "" : " " + cookie)).getBytes("UTF-8"));
				base.setHandled(true);
			}
		});
		server.start();
		try {
			int port = server.getConnectors()[0].getPort();
			Containers.startOut("<protocol><headers><protocolName>HTTPServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<request><method>POST</method><encoding>GBK</encoding></request>"
					+ "<common><uri>http://127.0.0.1:" + port + "/peer</uri></common>"
					+ "<response><encoding>UTF-8</encoding><action>toBytes</action></response>"
					+ "<advanced><advance><advancedParamKey>maxConnCount</advancedParamKey><advancedParamValue>4</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>connPerHostCount</advancedParamKey><advancedParamValue>2</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>connectionTimeout</advancedParamKey><advancedParamValue>5000</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>readTimeout</advancedParamKey><advancedParamValue>5000</advancedParamValue></advance></advanced>"
					+ "<security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>");
			for (String name : new String[] { "one", "two", "closing" }) {
				ITransferableContext context = Containers.callService("two".equals(name) ? "<req>two</req>" : ("<req>" + name + "</req>").getBytes("UTF-8"));
				assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
				Object answer = ContextDataHelper.drawOriginalObject(context);
				assertEquals("ANSWER:POST <req>" + name + "</req>", answer instanceof byte[] ? new String((byte[]) answer, "UTF-8") : answer);
			}
			// the browser's cookies that the context carries go to the backend's host
			ITransferableContext context = Containers.request("<req>cookie</req>", 0);
			context.setDelocalizedValue("HTTP_COOKIES", "JSESSIONID:abc", PropertyType.RGLOBALVAR);
			Object answer = ContextDataHelper.drawOriginalObject(Containers.callService(context));
			assertEquals("ANSWER:POST <req>cookie</req> JSESSIONID=abc", new String((byte[]) answer, "UTF-8"));
		} finally {
			server.stop();
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
