package com.dc.esb.container.protocol.ibmq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.protocol.Containers;

/**
 * OUT's IBM MQ client (IbmQServiceConnector), loaded from its own JAXB root (protocol.ibmq,
 * protocolName as an attribute) in configurations/, behind the connector limit. No queue manager
 * is served to run on this machine: the client connects to the request queue's address on
 * 127.0.0.1, finds no queue manager there (the peer takes the connection and closes it), and demo_service's call ends in that error.
 */
public class IbmQServiceTest {

	@Test
	public void theCallWithoutAQueueManagerEndsInAnError() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String url = "127.0.0.1:" + peer.getLocalPort() + "/DEV.APP.SVRCONN";
			Containers.startOut("<protocol.ibmq id=\"demo_out\" protocolName=\"IbmQServiceConnector\" mode=\"synchronous\" ioDirection=\"DataIn/DataOut\" side=\"client\">"
					+ "<common/><request providerUrl=\"" + url + "\" connectionFactory=\"QM1\" queueName=\"DEV.QUEUE.1\" waitTime=\"2000\"/>"
					+ "<response providerUrl=\"" + url + "\" connectionFactory=\"QM1\" queueName=\"DEV.QUEUE.2\" waitTime=\"2000\"/>"
					+ "<reconn count=\"0\"/></protocol.ibmq>");
			// The client connects when OUT starts, before the call. accept() waits at most 60 s,
			// then throws rather than hanging.
			peer.setSoTimeout(60000);
			// Closing at once means the client finds no queue manager behind the connection. With
			// reconn count 0 it does not retry.
			peer.accept().close();
			ITransferableContext context = Containers.callService("<req>mq</req>".getBytes("UTF-8"));
			assertFalse(ESBCodes.isSuccessful(context));
			String message = context.getDelocalizedValue("message");
			assertTrue(message, message.contains("No queue of [DEV.QUEUE.1] took the message"));
		}
	}
}
