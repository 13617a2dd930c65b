package com.dc.esb.container.protocol.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.ContextDataHelper;

/**
 * OUT's UDP client (UDPServiceConnector, unicast, synchronous) behind the connector limit: each
 * request of demo_service is a datagram to a peer on this machine, whose answering datagram comes
 * back as the service's answer (the mode is the adapter's own); a stopped client lets go of its
 * port and, started again, sends from a new one.
 */
public class UDPServiceTest {

	@Test
	public void datagramsReachThePeerAndTheAnswerComesBack() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int[] from = new int[1];
		Thread serve = new Thread(() -> {
			try {
				for (int i = 0; i < 2; i++) {
					DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
					peer.receive(p);
					from[0] = p.getPort();
					byte[] answer = ("ANSWER:" + new String(p.getData(), 0, p.getLength(), "UTF-8")).getBytes("UTF-8");
					peer.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		serve.start();
		try {
			IConnector connector = Containers.startOut("<protocol><headers><protocolName>UDPServiceConnector</protocolName><id>demo_out</id>"
					+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>client</side><workMode>UNICAST</workMode></headers>"
					+ "<common><threadsCount>2</threadsCount><url>127.0.0.1:" + peer.getLocalPort() + "</url></common>"
					+ "<request><encoding>UTF-8</encoding><action>toBytes</action><readTimeout>5000</readTimeout><bufferSize>4096</bufferSize></request>"
					+ "<response><encoding>UTF-8</encoding><action>toBytes</action><readTimeout>5000</readTimeout><bufferSize>4096</bufferSize></response>"
					+ "<advanced/></protocol>");
			for (String name : new String[] { "one", "two" }) {
				ITransferableContext context = Containers.callService(("<req>" + name + "</req>").getBytes("UTF-8"));
				assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
				Object answer = ContextDataHelper.drawOriginalObject(context);
				assertEquals("ANSWER:<req>" + name + "</req>", answer instanceof byte[] ? new String((byte[]) answer, "UTF-8") : answer);
				connector.stop();
				new DatagramSocket(from[0]).close();
				connector.start();
			}
		} finally {
			peer.close();
		}
	}
}
