/*
 * Single send contract shared by the memory and listener transfers; isReply selects response
 * routing.
 */
package com.dc.esb.container.router.transfer.interfaces;

import java.util.Properties;

import javax.jms.JMSException;

public interface RouterTransfer {
	void send(String serviceName,Object msg,Properties appHeaders,boolean isReply) throws JMSException;
}
