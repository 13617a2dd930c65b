package com.dc.esb.container.protocol.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;

import org.junit.Test;

import com.dc.esb.container.adaptor.CumulateMessageHelper;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * OUT's JMS client (JMSServiceConnector, asynchronous: demo_out sends, demo_res receives) behind the
 * connector limit: demo_service's requests are put on a queue of the message server stand-in on this machine, with the context in
 * their properties; the peer takes each and answers on the response queue with those properties, and
 * OUT sends the answer on to the router's inbox as the reply to IN.
 * The JMS session pool makes a queue that its directory does not hold by name.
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

	/**
	 * A send queue that the directory does not hold is made by name on each pooled session, which
	 * gets its sender (the directory is Tomcat's in-memory naming, the JMS provider the test's own).
	 */
	@Test
	public void aQueueNotInTheDirectoryIsMadeByName() throws Exception {
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		JMSDataSource source = new JMSDataSource(env, "demoFactory");
		List<Object> made = new ArrayList<Object>();
		InvocationHandler provider = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("createQueue")) {
					made.add(args[0]);
				}
				Class<?> type = method.getReturnType();
				return type.isInterface() ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, this) : null;
			}
		};
		source.getContext().rebind("demoFactory", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { QueueConnectionFactory.class }, provider));
		JMSSessionPool.getInstance().create(source, 1, "demo.unbound", "demo.unbound", null, null);
		assertNotNull(JMSSessionPool.getInstance().get("demo.unbound").getQueueSender());
		assertEquals(Arrays.asList("demo.unbound"), made);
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
