package com.dc.esb.container.protocol.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;

/**
 * OUT's REST client (RESTServiceConnector) behind the connector limit: demo_service's request is
 * POSTed to a REST resource on this machine (Jetty) and the resource's answer comes back; a GET
 * adapter (demo_get) sends its request as the resource's query parameter.
 */
public class RESTServiceTest {

	@Test
	public void postsReachTheResourceAndTheAnswerComesBack() throws Exception {
		Server server = new Server(Containers.freePort());
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				byte[] body = IOUtils.toByteArray(request.getInputStream());
				response.setContentType("text/plain");
				String form = request.getParameter("parameter0");
				response.getOutputStream().write((request.getMethod() + " " + target + ":" + (form != null ? form : new String(body, "UTF-8"))).getBytes("UTF-8"));
				base.setHandled(true);
			}
		});
		server.start();
		try {
			int port = server.getConnectors()[0].getPort();
			Containers.startOut("<protocol><headers><protocolName>RESTServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<common><uri>http://127.0.0.1:" + port + "/rest/demo</uri></common>"
					+ "<request><method>post</method><transMode>byForm</transMode><encoding>UTF-8</encoding><connectTimeout>5000</connectTimeout></request>"
					+ "<response><encoding>UTF-8</encoding><action>toBytes</action></response><advanced/></protocol>",
					"demo_get", "<protocol><headers><protocolName>RESTServiceConnector</protocolName><id>demo_get</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<common><uri>http://127.0.0.1:" + port + "/rest/demo</uri></common>"
					+ "<request><method>get</method><transMode>byForm</transMode><encoding>UTF-8</encoding><connectTimeout>5000</connectTimeout></request>"
					+ "<response><encoding>UTF-8</encoding><action>toBytes</action></response><advanced/></protocol>");
			for (String name : new String[] { "one", "two" }) {
				ITransferableContext context = Containers.callService(("<req>" + name + "</req>").getBytes("UTF-8"));
				assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
				Object answer = ContextDataHelper.drawOriginalObject(context);
				assertEquals("POST /rest/demo:<req>" + name + "</req>", answer instanceof byte[] ? new String((byte[]) answer, "UTF-8") : answer);
			}
			Object answer = ProtocolManagerContainer.getInstance().getRuntimeConnector("demo_get").send(Containers.request("<req>three</req>".getBytes("UTF-8"), 0));
			assertEquals("GET /rest/demo:<req>three</req>", new String((byte[]) answer, "UTF-8"));
		} finally {
			server.stop();
		}
	}
}
