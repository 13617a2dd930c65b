package com.dc.esb.container.protocol.jms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Properties;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.protocol.Containers;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.impl.ServerManager;

/**
 * IN's JMS channel (JMSChannelConnector, synchronous) on queues of the message server stand-in:
 * each message on the request queue is a request, and the container's answer, the licence's
 * flux-limit error, is put on the response queue.
 */
public class JMSChannelTest {

	@Test
	public void requestsOnTheQueueAreAnsweredOnTheResponseQueue() throws Exception {
		int port = Containers.freePort();
		String url = "tcp://127.0.0.1:" + port;
		// Both queues are declared in the server's inline configuration; the channel's request and
		// response queues must exist there.
		ServerManager.instance(new ByteArrayInputStream(("<messageserver><connector protocol=\"tcp\" host=\"127.0.0.1\" port=\"" + port
				+ "\"/><queue name=\"req.q\"/><queue name=\"resp.q\"/></messageserver>").getBytes("UTF-8")), null, null, null).start();
		// Request and response share these JNDI settings and differ only in QueueName.
		String queue = "<JNDIContextFactory>com.dc.messageclient.jndi.MessageServerInitialContextFactory</JNDIContextFactory>"
				+ "<ProviderURL>" + url + "</ProviderURL><ConnectionFactory>ConnectionFactory</ConnectionFactory><SessionCount>1</SessionCount>";
		Containers.startIn("<protocol><headers><protocolName>JMSChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers><common/>"
				+ "<request>" + queue + "<QueueName>req.q</QueueName></request><response>" + queue + "<QueueName>resp.q</QueueName></response><advanced/></protocol>");
		Session session = new ConnectionImpl(new URI(url)).createSession();
		Sender sender = session.createSender("req.q");
		Receiver receiver = session.createReceiver("resp.q");
		for (String name : new String[] { "one", "two" }) {
			// The request goes out with no properties; the answer must still come back on resp.q.
			sender.send(JMSDataHandler.assembleMOMMessage(("<req>" + name + "</req>").getBytes("UTF-8"), new Properties()));
			// Waits up to 20 s; null on timeout fails the next line.
			BytesMessage answer = receiver.receive(20000);
			assertNotNull(answer);
			byte[] body = new byte[(int) answer.getBodyLength()];
			answer.readBytes(body);
			// ISO-8859-1 maps every byte to a character, so the error code is found whatever the
			// answer's encoding.
			String text = new String(body, "ISO-8859-1");
			assertTrue(text, text.contains("ESB-E-000055"));
		}
	}
}
