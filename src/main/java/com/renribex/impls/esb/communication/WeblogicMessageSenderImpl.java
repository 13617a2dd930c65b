/*
 * Sender that forwards init, both send variants, close and reset unchanged to
 * NormalMessageSenderImpl, so it behaves exactly like its superclass. Its own log field is
 * declared but none of the shown methods write to it.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class WeblogicMessageSenderImpl extends NormalMessageSenderImpl {
	private static MyLog _log = MyLogHelper.getFactory().getLog(
			WeblogicMessageSenderImpl.class);

	public void init(IAddress addr, String serviceName) throws NamingException,
			JMSException {
		super.init(addr, serviceName);
	}

	public void send(byte[] msg, Properties msgHeader, String correlationID)
			throws JMSException {
		super.send(msg, msgHeader, correlationID);
	}

	public void send(byte[] msg, Properties msgHeader, String correlationID,String deliveryMode)
			throws JMSException {
		super.send(msg, msgHeader, correlationID, deliveryMode);
	}

	public void close() {
		super.close();
	}

	public void reset() {
		super.reset();
	}

}
