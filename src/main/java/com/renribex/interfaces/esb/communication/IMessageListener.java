/*
 * Callback contract through which each received message is handed, as an IMXSDMessage, to handling
 * code.
 */
package com.renribex.interfaces.esb.communication;

import com.renribex.interfaces.esb.IMXSDMessage;

import javax.jms.JMSException;

public interface IMessageListener {
	/**
	 * @param message incoming message
	 */
	public void onMessage(IMXSDMessage message) throws JMSException;
}
