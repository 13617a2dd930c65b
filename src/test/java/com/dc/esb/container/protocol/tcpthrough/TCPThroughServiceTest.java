package com.dc.esb.container.protocol.tcpthrough;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.protocol.Containers;

/**
 * OUT's TCP-through client (TCPThroughServiceConnector) behind the connector limit:
 * the requests of one IN connection (one socket_key) go to the peer on one connection, in the
 * order of their req_index, as raw bytes, and what the peer writes back goes on from OUT to the
 * router's inbox as the reply to IN.
 */
public class TCPThroughServiceTest {

	@Test
	public void requestsOfOneConnectionReachThePeerInOrderAndItsAnswerGoesBack() throws Exception {
		Containers.startMailboxes();
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(20000);
			Containers.startOut("<protocol><headers><protocolName>TCPThroughServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side></headers>"
					+ "<common><connectMode>long</connectMode><threadsCount>2</threadsCount><host>127.0.0.1</host><port>" + peer.getLocalPort() + "</port></common>"
					+ "<request><policy>length:8</policy><encoding>UTF-8</encoding><connectTimeout>5000</connectTimeout><action>toBytes</action></request>"
					+ "<response><policy>length:8</policy><encoding>UTF-8</encoding><readTimeout>5000</readTimeout><action>toBytes</action></response><advanced/></protocol>");
			for (int index : new int[] { 2, 1 }) {
				ITransferableContext context = Containers.routed(("<req" + index + "/>").getBytes("UTF-8"), 1);
				context.setDelocalizedValue("socket_key", "in-connection-1", PropertyType.CONSTANT);
				context.setDelocalizedValue("req_index", String.valueOf(index), PropertyType.CONSTANT);
				Containers.callService(context);
			}
			try (Socket s = peer.accept()) {
				s.setSoTimeout(10000);
				InputStream in = s.getInputStream();
				byte[] b = new byte[14];
				for (int n = 0; n < b.length;) {
					n += in.read(b, n, b.length - n);
				}
				assertEquals("<req1/><req2/>", new String(b, "UTF-8"));
				s.getOutputStream().write("<res/>".getBytes("UTF-8"));
				BytesMessage answer = Containers.toRouter();
				byte[] body = new byte[(int) answer.getBodyLength()];
				answer.readBytes(body);
				assertEquals("<res/>", new String(body, "UTF-8"));
				assertEquals("in", answer.getStringProperty("MXSD_TO"));
			}
		}
	}
}
