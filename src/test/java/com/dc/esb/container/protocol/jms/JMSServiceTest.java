package com.dc.esb.container.protocol.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.adaptor.CumulateMessageHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * OUT's JMS client (JMSServiceConnector, asynchronous: demo_out sends, demo_res receives) behind the
 * connector limit: demo_service's requests are put on a queue of the message server stand-in on this machine, with the context in
 * their properties; the peer takes each and answers on the response queue with those properties, and
 * OUT sends the answer on to the router's inbox as the reply to IN.
 */
public class JMSServiceTest {

	@Test
	public void requestsArePutOnTheQueueAndTheAnswersGoBack() throws Exception {
		int port = Containers.startMailboxes("demo.q", "demo.r");
		String queue = "<JNDIContextFactory>com.dc.messageclient.jndi.MessageServerInitialContextFactory</JNDIContextFactory>"
				+ "<ProviderURL>tcp://127.0.0.1:" + port + "</ProviderURL><ConnectionFactory>ConnectionFactory</ConnectionFactory><SessionCount>1</SessionCount>";
		Containers.startOut(config("demo_out", "DataOut", "<request>" + queue + "<QueueName>demo.q</QueueName></request><response/>"),
				"demo_res", config("demo_res", "DataIn", "<request/><response>" + queue + "<QueueName>demo.r</QueueName></response>"));
		Session peer = new ConnectionImpl(new URI("tcp://127.0.0.1:" + port)).createSession();
		Receiver receiver = peer.createReceiver("demo.q");
		Sender sender = peer.createSender("demo.r");
		for (String name : new String[] { "one", "two" }) {
			ITransferableContext context = Containers.callService(Containers.routed(("<req>" + name + "</req>").getBytes("UTF-8"), 1));
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			BytesMessage message = receiver.receive(10000);
			assertNotNull(message);
			assertEquals("<req>" + name + "</req>", body(message));
			Properties props = new Properties();
			for (Enumeration<?> e = message.getPropertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				props.setProperty(key, message.getStringProperty(key));
			}
			sender.send(JMSDataHandler.assembleMOMMessage(("<res>" + name + "</res>").getBytes("UTF-8"), props));
			BytesMessage answer = Containers.toRouter();
			assertNotNull(answer);
			assertEquals("<res>" + name + "</res>", body(answer));
			assertEquals("in", answer.getStringProperty("MXSD_TO"));
		}
		// a message sent after the start is no backlog on a dual consumer node (type 0) either
		Properties sent = new Properties();
		sent.setProperty("timestamp", String.valueOf(System.currentTimeMillis()));
		assertFalse(CumulateMessageHelper.isCumulate(sent, 0, null));
	}

	private static String config(String id, String direction, String body) {
		return "<protocol><headers><protocolName>JMSServiceConnector</protocolName><id>" + id + "</id><mode>asynchronous</mode>"
				+ "<ioDirection>" + direction + "</ioDirection><side>client</side></headers><common/>" + body + "<advanced/></protocol>";
	}

	private static String body(BytesMessage message) throws Exception {
		byte[] body = new byte[(int) message.getBodyLength()];
		message.readBytes(body);
		return new String(body, "UTF-8");
	}
}
