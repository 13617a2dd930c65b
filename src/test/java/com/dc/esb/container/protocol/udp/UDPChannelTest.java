package com.dc.esb.container.protocol.udp;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's UDP channel (UDPChannelConnector, unicast, synchronous): each datagram is a request, and the
 * container's answer, the licence's flux-limit error, goes back to its sender.
 */
public class UDPChannelTest {

	@Test
	public void datagramsGetTheContainersAnswer() throws Exception {
		int port = Containers.freeUdpPort();
		Containers.startIn("<protocol><headers><protocolName>UDPChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side><workMode>UNICAST</workMode></headers>"
				+ "<common><threadsCount>2</threadsCount><url>127.0.0.1:" + port + "</url></common>"
				+ "<request><encoding>UTF-8</encoding><action>toBytes</action><bufferSize>4096</bufferSize></request>"
				+ "<response><encoding>UTF-8</encoding><action>toBytes</action><bufferSize>4096</bufferSize></response><advanced/></protocol>");
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			client.setSoTimeout(20000);
			for (String request : new String[] { "<req>one</req>", "<req>two</req>" }) {
				byte[] b = request.getBytes("UTF-8");
				client.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
				DatagramPacket answer = new DatagramPacket(new byte[65536], 65536);
				client.receive(answer);
				String text = new String(answer.getData(), 0, answer.getLength(), "ISO-8859-1");
				assertTrue(text, text.contains("ESB-E-000055"));
			}
		}
	}

	/** A multicast or broadcast channel keeps its work mode through a read and a save. */
	@Test
	public void workModesAreKeptWhenTheConfigurationIsSaved() throws Exception {
		for (String mode : new String[] { "MULTICAST", "BROADCAST" }) {
			UDPProtocolConfig read = new UDPProtocolProcessor().read(new StringReader("<protocol><headers>"
					+ "<protocolName>UDPChannelConnector</protocolName><id>demo_in</id><mode>synchronous</mode>"
					+ "<ioDirection>DataIn/DataOut</ioDirection><side>server</side><workMode>" + mode + "</workMode></headers>"
					+ "<common><url>239.1.1.1:9</url></common><request><action>toBytes</action></request>"
					+ "<response><action>toBytes</action></response><advanced/></protocol>"));
			StringWriter saved = new StringWriter();
			new UDPProtocolProcessor().write(read, saved);
			assertTrue(saved.toString(), saved.toString().contains("<workMode>" + mode + "</workMode>"));
		}
	}
}
