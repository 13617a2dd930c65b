/*
 * Borrow-and-return contract for JMSSessionObj holders, obtained through getSession and handed
 * back through releaseSession.
 */
package com.renribex.interfaces.esb.pooling;

import javax.jms.JMSException;
import javax.naming.NamingException;

public interface IQueueSessionPool {
	public JMSSessionObj getSession() throws JMSException, NamingException ;
	public void releaseSession (JMSSessionObj session);
}
