/*
 * JMSException subtype for client configuration errors, built from a reason string only.
 */
package com.renribex.interfaces.esb.client;

import javax.jms.JMSException;

public class ClientConfigException extends JMSException {
	public ClientConfigException(String reason) {
		super(reason);
	}
}
