package com.dc.esb.container.protocol.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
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

	/** A channel configuration is saved with its port type, property headers and HTTP headers, under the names read. */
	@Test
	public void aConfigurationIsSavedAsItIsRead() throws Exception {
		WSProtocolConfig config = new WSProtocolProcessor().read(new StringReader(config("<serverType>jetty</serverType><portType>demoPort</portType>",
				"<headerStr>A=B</headerStr>", "<header><name>X-Demo</name><value>1</value></header>")));
		StringWriter saved = new StringWriter();
		new WSProtocolProcessor().write(config, saved);
		Element root = DocumentHelper.parseText(saved.toString()).getRootElement();
		assertEquals(saved.toString(), "demoPort", root.element("common").elementTextTrim("portType"));
		assertEquals(saved.toString(), "A=B", root.element("request").elementTextTrim("headerStr"));
		assertEquals(saved.toString(), "1", root.element("response").element("header").elementTextTrim("value"));
	}

	/** A JMS-grounded channel reads its queue, and the next HTTP one read by the same processor its server type. */
	@Test
	public void theGroundProtocolOfEachConfigurationIsRead() throws Exception {
		WSProtocolProcessor processor = new WSProtocolProcessor();
		WSProtocolConfig jms = processor.read(new StringReader(config("<GroundProtocol>jms</GroundProtocol>", "<QueueName>demo.req</QueueName>", "")));
		assertEquals("demo.req", jms.getReqConfig().getQueueName());
		WSProtocolConfig http = processor.read(new StringReader(config("<GroundProtocol>http</GroundProtocol><serverType>jetty</serverType>", "", "")));
		assertEquals("jetty", http.getCommonConfig().getServerType());
	}

	private static String config(String common, String request, String response) {
		return "<protocol><headers><protocolName>WSChannelConnector</protocolName><id>demo_in</id><mode>synchronous</mode>"
				+ "<ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers><common>" + common + "<uri/></common>"
				+ "<request><encoding>UTF-8</encoding>" + request + "</request><response><encoding>UTF-8</encoding>" + response + "</response><advanced/>"
				+ "<security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>";
	}

	static String post(String url, String body) throws Exception {
		return Containers.http(url, "POST", body, "Content-Type", "text/xml; charset=UTF-8", "SOAPAction", "\"\"");
	}
}
