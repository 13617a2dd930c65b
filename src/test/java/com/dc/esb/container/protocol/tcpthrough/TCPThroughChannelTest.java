package com.dc.esb.container.protocol.tcpthrough;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;

/**
 * IN's TCP-through channel (TCPThroughChannelConnector): each read is a request, and each answer
 * goes back on the same connection in the order of the requests (their req_index): two requests
 * on one connection each get the container's answer, the licence's flux-limit error.
 */
public class TCPThroughChannelTest {

	@Test
	public void answersEachRequestInOrder() throws Exception {
		int port = Containers.freePort();
		Containers.startIn("<protocol><headers><protocolName>TCPThroughChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<common><connectMode>long</connectMode><threadsCount>5</threadsCount><port>" + port + "</port></common>"
				+ "<request><policy>length:8</policy><encoding>UTF-8</encoding><action>toBytes</action></request>"
				+ "<response><policy>length:8</policy><encoding>UTF-8</encoding><action>toBytes</action></response><advanced/></protocol>");
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			InputStream in = s.getInputStream();
			for (String request : new String[] { "<req>one</req>", "<req>two</req>" }) {
				s.getOutputStream().write(request.getBytes("UTF-8"));
				String answer = read(in);
				assertTrue(answer, answer.contains("ESB-E-000055"));
			}
		}
	}

	private static String read(InputStream in) throws Exception {
		byte[] b = new byte[8192];
		int n = in.read(b);
		Thread.sleep(300);
		while (in.available() > 0) {
			n += in.read(b, n, b.length - n);
		}
		return new String(b, 0, Math.max(n, 0), "UTF-8");
	}
}
