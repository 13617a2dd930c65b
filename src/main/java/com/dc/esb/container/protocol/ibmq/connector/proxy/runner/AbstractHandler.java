/*
 * Base for handlers that get the body bytes and the MQMessage read from a queue; it keeps the
 * connector so that subclasses can reach its configuration.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.runner;

import com.dc.esb.container.core.protocol.IConnector;
import com.ibm.mq.MQMessage;

public abstract class AbstractHandler {
	
	protected IConnector connector;
	
	protected AbstractHandler(IConnector connector){
		this.connector = connector;
	}
	
	public IConnector getConnector() {
		return this.connector;
	}
	
	protected abstract void handle(byte[] bytesMsg,MQMessage message) throws Exception;

}
