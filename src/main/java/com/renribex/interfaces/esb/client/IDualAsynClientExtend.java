/*
 * Adds a startListener form that takes an IAddress before the two strings and the listener,
 * alongside the string-only forms in IDualAsynClient.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;

import javax.jms.JMSException;

public abstract interface IDualAsynClientExtend {

	public abstract void startListener(IAddress paramIAddress,
			String paramString1, String paramString2,
			IMessageListener paramIMessageListener) throws JMSException;
}
