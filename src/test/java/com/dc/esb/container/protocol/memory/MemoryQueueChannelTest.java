package com.dc.esb.container.protocol.memory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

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

/**
 * IN's memory queue channel (MemoryQueueChannelConnector): a message on the container's public
 * service queues is a request of the channel bound to it (demo_tcp), and the container's answer,
 * the licence's flux-limit error, goes to the queues of the caller's public service type (proxy).
 */
public class MemoryQueueChannelTest {

	@Test
	public void queuedRequestsAreAnsweredOnTheCallersQueue() throws Throwable {
		Containers.startIn("<protocol><headers><protocolName>MemoryQueueChannelConnector</protocolName><id>demo_in</id>"
				+ "<mode>synchronous</mode><ioDirection>DataIn/DataOut</ioDirection><side>server</side></headers>"
				+ "<request><QueueName>demo</QueueName><SessionCount>1</SessionCount></request><response><QueueName>demo</QueueName><SessionCount>1</SessionCount></response><advanced/></protocol>");
		for (String name : new String[] { "one", "two" }) {
			// The caller's context only needs publicServiceType "proxy", which selects the queues
			// the answer goes to.
			ITransferableContext caller = (ITransferableContext) AdaptorFactory.getAdaptorFrame().createContext();
			caller.setDelocalizedValue("publicServiceType", "proxy", PropertyType.CONSTANT);
			SharedQueueManager queues = SharedQueueManager.getInstance();
			// Any one queue of the public service ring will do; the message names demo_service as
			// its target.
			queues.getPublicServiceMQ().next().getQueue().add(new InnerMessage("demo_service", ("<req>" + name + "</req>").getBytes("UTF-8"),
					new Properties(), caller.getDelocalizedBeans()));
			Object answer = null;
			CircleLinked<BlockingQueueAgent<InnerMessage>> proxy = queues.getProxyServiceMQ();
			// Up to 200 rounds of 100 ms, about 20 s. Each round advances getSize() times round
			// the ring, so every proxy queue is looked at once.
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
			// A non-byte answer is serialised first. ISO-8859-1 keeps every byte, so the error
			// code can be found in either case.
			String text = answer instanceof byte[] ? new String((byte[]) answer, "ISO-8859-1") : new String(ObjectHelper.objectToByteArray(answer), "ISO-8859-1");
			assertTrue(text, text.contains("ESB-E-000055"));
		}
	}
}
