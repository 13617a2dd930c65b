package com.dc.esb.container.protocol.memory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.protocol.Containers;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.router.noroutermode.console.JMXServerAgent;

/**
 * IN's memory queue channel (MemoryQueueChannelConnector): a message on the container's public
 * service queues is a request of the channel bound to it (demo_tcp), and the container's answer,
 * the licence's flux-limit error, goes to the queues of the caller's public service type (proxy).
 * The queues' JMX agent lets in the user of its authenticate MBean, on its host alone.
 */
public class MemoryQueueChannelTest {

	@Test
	public void queuedRequestsAreAnsweredOnTheCallersQueue() throws Throwable {
		Containers.startIn("<protocol><headers><protocolName>MemoryQueueChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<request><QueueName>demo</QueueName><SessionCount>1</SessionCount></request><response><QueueName>demo</QueueName><SessionCount>1</SessionCount></response><advanced/></protocol>");
		for (String name : new String[] { "one", "two" }) {
			ITransferableContext caller = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
			caller.setDelocalizedValue("publicServiceType", "proxy", PropertyType.CONSTANT);
			SharedQueueManager queues = SharedQueueManager.getInstance();
			queues.getPublicServiceMQ().next().getQueue().add(new InnerMessage("demo_service", ("<req>" + name + "</req>").getBytes("UTF-8"),
					new Properties(), caller.getDelocalizedBeans()));
			Object answer = null;
			CircleLinked<BlockingQueueAgent<InnerMessage>> proxy = queues.getProxyServiceMQ();
			for (int i = 0; i < 200 && answer == null; i++) {
				for (int q = 0; q < proxy.getSize() && answer == null; q++) {
					BlockingQueueAgent<InnerMessage> queue = proxy.next();
					if (queue.getQueue().size() > 0) {
						answer = ((InnerMessage) queue.getQueue().remove()).getMsg();
					}
				}
				Thread.sleep(100);
			}
			assertNotNull(answer);
			String text = answer instanceof byte[] ? new String((byte[]) answer, "ISO-8859-1") : new String(ObjectHelper.objectToByteArray(answer), "ISO-8859-1");
			assertTrue(text, text.contains("ESB-E-000055"));
		}
	}

	@Test
	public void theQueuesJmxAgentTakesItsUserOnItsHost() throws Exception {
		JMXServerAgent.getInstance().start();
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:8765/jmxrmi/memoryQueue");
		JMXConnector connector = null;
		for (int i = 0; i < 100 && connector == null; i++) {
			try {
				Map<String, Object> env = new HashMap<String, Object>();
				env.put(JMXConnector.CREDENTIALS, new String[] { "admin", "admin" });
				connector = JMXConnectorFactory.connect(url, env);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertNotNull(connector);
		assertTrue(connector.getMBeanServerConnection().isRegistered(new ObjectName("memoryQueue:name=authenticate")));
		connector.close();
		try {
			JMXConnectorFactory.connect(url).close();
			fail("connected with no user");
		} catch (SecurityException e) {
		}
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nic.getInetAddresses()))
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
					try {
						new Socket(address, 8765).close();
						fail("the registry answered on " + address);
					} catch (ConnectException e) {
					}
	}
}
