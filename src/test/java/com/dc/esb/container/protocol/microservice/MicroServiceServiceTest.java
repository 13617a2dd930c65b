package com.dc.esb.container.protocol.microservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.adaptor.helper.ContextEncoderFactory;
import com.dc.esb.container.adaptor.helper.interfaces.IContextEncoder;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.protocol.Containers;

/**
 * OUT's microservice client (MicroServiceServiceConnector, request side demo_out with its response
 * side demo_res) behind the connector limit, over the microservice runtime's connections (frames of
 * a 4-byte length): the peer first gets the management frame naming the response address, then
 * demo_service's request framed with the service name and the context's keys that contextTransfer
 * names (those the reply is routed by); its answer, framed with those keys, on the response address
 * goes on from OUT to the router's inbox as the reply to IN.
 */
public class MicroServiceServiceTest {

	@Test
	public void theRequestReachesThePeerFramedAndItsAnswerGoesBack() throws Exception {
		Containers.startMailboxes();
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(20000);
			int responsePort = Containers.freePort();
			Containers.startOut(config("demo_out", "DataOut", "<requests><request><host>127.0.0.1</host><port>" + peer.getLocalPort()
					+ "</port><connectMode>long</connectMode><connectCount>1</connectCount></request></requests>"),
					"demo_res", config("demo_res", "DataIn", "<requests/><response><host>127.0.0.1</host><port>" + responsePort + "</port><action>toBytes</action></response>"));
			Containers.callService(Containers.routed("<req>micro</req>".getBytes("UTF-8"), 1));
			try (Socket s = peer.accept()) {
				s.setSoTimeout(20000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				String manage = new String(frame(in), StandardCharsets.UTF_8);
				assertTrue(manage, manage.startsWith("M,") && manage.endsWith(":" + responsePort));
				DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(frame(in)));
				assertEquals("demo_service", new String(field(request), StandardCharsets.UTF_8));
				byte[] ctx = field(request);
				assertTrue(new String(ctx, StandardCharsets.UTF_8).startsWith("uuid=127.0.0.1-in-"));
				byte[] rest = new byte[request.available()];
				request.readFully(rest);
				assertEquals("<req>micro</req>", new String(rest, StandardCharsets.UTF_8));
				try (Socket answerer = new Socket("127.0.0.1", responsePort)) {
					DataOutputStream out = new DataOutputStream(answerer.getOutputStream());
					out.writeInt(4 + ctx.length + 6);
					out.writeInt(ctx.length);
					out.write(ctx);
					out.write("<res/>".getBytes("UTF-8"));
					out.flush();
					BytesMessage answer = Containers.toRouter();
					byte[] body = new byte[(int) answer.getBodyLength()];
					answer.readBytes(body);
					assertEquals("<res/>", new String(body, "UTF-8"));
					assertEquals("in", answer.getStringProperty("MXSD_TO"));
				}
			}
		}
		// a context value holding '=', ',' and '\' comes back whole, with its type
		ITransferableContext sent = Containers.request("<req/>", 1);
		sent.setDelocalizedValue("flowname", "a=b,c\\", PropertyType.LOCALVAR);
		sent.setDelocalizedValue("respDestination", "res", PropertyType.LOCALVAR);
		ITransferableContext back = Containers.request("<req/>", 1);
		IContextEncoder encoder = ContextEncoderFactory.getContextEncoder();
		encoder.decodeContext(back, encoder.encodeContext(sent, "flowname,respDestination"));
		assertEquals("a=b,c\\", back.getDelocalizedValue("flowname"));
		assertEquals(PropertyType.LOCALVAR, back.getPropertyType("flowname"));
		assertEquals("res", back.getDelocalizedValue("respDestination"));
	}

	private static String config(String id, String direction, String body) {
		return "<protocol><headers><protocolName>MicroServiceServiceConnector</protocolName><id>" + id + "</id><mode>asynchronous</mode>"
				+ "<ioDirection>" + direction + "</ioDirection><side>client</side></headers>" + body
				+ "<advanced><advance><advancedParamKey>contextTransfer</advancedParamKey><advancedParamValue>uuid,immuneServiceid,flowname,respDestination,DISTINCT_TO,InProtocolMode,MXSD_REPLY_LOOP</advancedParamValue></advance></advanced></protocol>";
	}

	private static byte[] frame(DataInputStream in) throws Exception {
		return field(in);
	}

	private static byte[] field(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
}
