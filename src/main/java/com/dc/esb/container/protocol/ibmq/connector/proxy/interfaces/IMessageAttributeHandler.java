/*
 * Pluggable class, named by msg_attribute_process, that adjusts an MQ message using config and
 * context.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.interfaces;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.ibm.mq.MQMessage;

public interface IMessageAttributeHandler {
	
	
	 public void process(MQMessage message, IbmQProtocolConfig config, IBaseContext context);
	 
	

}
