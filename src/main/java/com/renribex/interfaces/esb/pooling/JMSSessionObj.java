/*
 * Plain holder that pairs a JMS QueueSession with a QueueSender in two public fields.
 */
package com.renribex.interfaces.esb.pooling;

import javax.jms.QueueSender;
import javax.jms.QueueSession;

public class JMSSessionObj {
	public QueueSession session ;
	public QueueSender sender ;
}
