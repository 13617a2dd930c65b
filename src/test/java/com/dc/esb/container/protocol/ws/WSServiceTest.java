package com.dc.esb.container.protocol.ws;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;
import org.w3c.dom.Document;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's web service client (WSServiceConnector) behind the connector limit: demo_service's SOAP
 * request goes to a SOAP service on this machine (on Jetty), through a pool of maxConnCount
 * connections, and the service's SOAP answer comes back.
 */
public class WSServiceTest {

	@Test
	public void soapRequestsReachTheServiceAndTheAnswerComesBack() throws Exception {
		Server server = new Server(Containers.freePort());
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream());
					String name = in.getElementsByTagName("demo").item(0).getTextContent();
					response.setContentType("text/xml; charset=UTF-8");
					response.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soapenv:Body><answer>hello " + name + "</answer></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
				} catch (Exception e) {
					throw new IOException(e);
				}
				base.setHandled(true);
			}
		});
		server.start();
		try {
			int port = server.getConnectors()[0].getPort();
			Containers.startOut("<protocol><headers><protocolName>WSServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<request><operation>demo</operation><encoding>UTF-8</encoding></request><response><encoding>UTF-8</encoding></response>"
					+ "<common><wsType>axis</wsType><uri>http://127.0.0.1:" + port + "/ws/demo?wsdl</uri></common>"
					+ "<advanced><advance><advancedParamKey>maxConnCount</advancedParamKey><advancedParamValue>4</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>connPerHostCount</advancedParamKey><advancedParamValue>2</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>connectionTimeout</advancedParamKey><advancedParamValue>5000</advancedParamValue></advance>"
					+ "<advance><advancedParamKey>readTimeout</advancedParamKey><advancedParamValue>5000</advancedParamValue></advance></advanced>"
					+ "<security><protocol/><bidirectional>false</bidirectional><keyStore/><trustStore/></security></protocol>");
			for (String name : new String[] { "one", "two" }) {
				ITransferableContext context = Containers.callService(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soapenv:Body><demo>" + name + "</demo></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
				assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
				Object answer = ContextDataHelper.drawOriginalObject(context);
				String text = answer instanceof byte[] ? new String((byte[]) answer, "UTF-8") : String.valueOf(answer);
				assertTrue(text, text.contains("<answer>hello " + name + "</answer>"));
			}
		} finally {
			server.stop();
		}
	}
}
