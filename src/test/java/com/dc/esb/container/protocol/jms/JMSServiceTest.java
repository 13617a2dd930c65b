package com.dc.esb.container.protocol.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;

import javax.jms.BytesMessage;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageserver.core.impl.ServerManager;

/**
 * OUT's JMS client (JMSServiceConnector, asynchronous, DataOut) behind the connector limit:
 * demo_service's requests are put on a queue of the message server stand-in on this machine, where
 * a receiver takes them.
 */
public class JMSServiceTest {

	@Test
	public void requestsArePutOnTheQueue() throws Exception {
		int port = Containers.freePort();
		ServerManager.instance(new ByteArrayInputStream(("<messageserver><connector protocol=\"tcp\" host=\"127.0.0.1\" port=\"" + port
				+ "\"/><queue name=\"demo.q\"/></messageserver>").getBytes("UTF-8")), null, null, null).start();
		Containers.startOut("<protocol><headers><protocolName>JMSServiceConnector</protocolName><id>demo_out</id>"
				+ "<mode>asynchronous</mode><ioDirection>DataOut</ioDirection><side>client</side></headers><common/>"
				+ "<request><JNDIContextFactory>com.dc.messageclient.jndi.MessageServerInitialContextFactory</JNDIContextFactory>"
				+ "<ProviderURL>tcp://127.0.0.1:" + port + "</ProviderURL><ConnectionFactory>ConnectionFactory</ConnectionFactory>"
				+ "<QueueName>demo.q</QueueName><SessionCount>1</SessionCount></request><response/><advanced/></protocol>");
		Receiver receiver = new ConnectionImpl(new URI("tcp://127.0.0.1:" + port)).createSession().createReceiver("demo.q");
		for (String name : new String[] { "one", "two" }) {
			ITransferableContext context = Containers.callService(("<req>" + name + "</req>").getBytes("UTF-8"), 1);
			assertTrue(context.getDelocalizedValue("message"), ESBCodes.isSuccessful(context));
			BytesMessage message = receiver.receive(10000);
			assertNotNull(message);
			byte[] body = new byte[(int) message.getBodyLength()];
			message.readBytes(body);
			assertEquals("<req>" + name + "</req>", new String(body, "UTF-8"));
		}
	}
}
