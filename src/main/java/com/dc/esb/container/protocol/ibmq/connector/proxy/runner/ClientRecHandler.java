/*
 * Collects each received message body in a thread-safe queue instead of dispatching it, so a
 * caller can drain the bodies later through getQueue. When debug logging is on, the body is
 * decoded with the common content encoding for the log.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.runner;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.ibm.mq.MQMessage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientRecHandler extends AbstractHandler {

	
	public ClientRecHandler(IConnector connector) {
		super(connector);
	}

	private static MyLog LOG = MyLogHelper.getFactory().getLog(ClientRecHandler.class);
	private Queue<Object> queue = new ConcurrentLinkedQueue<Object>();
	
	@Override
	protected void handle(byte[] bytesMsg,MQMessage message) throws Exception {
		if(LOG.isDebugEnabled()){
			LOG.debug(new String(bytesMsg, ((IbmQProtocolConfig)getConnector().getConfig()).getCommon().getContentEncoding()));
		}
		// Only the raw byte array is kept; the MQMessage and its headers are not stored.
		queue.offer(bytesMsg);	
	}

	public Queue<Object> getQueue() {
		return queue;
	}
}
