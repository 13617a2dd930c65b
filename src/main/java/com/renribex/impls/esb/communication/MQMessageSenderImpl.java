/*
 * Sender that delegates to NormalMessageSenderImpl and, when a send fails, inspects the IBM MQ
 * exception linked to the JMS exception. A broken-connection reason code triggers a forced update,
 * which blocks further sends and rebuilds the connection on another thread. Both send overloads
 * log the JMSException and swallow it, so callers receive no exception.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.IAddress;
import com.ibm.mq.MQException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class MQMessageSenderImpl extends NormalMessageSenderImpl
{
	private MyLog log = MyLogHelper.getFactory().getLog(MQMessageSenderImpl.class);

	public MQMessageSenderImpl()
	{
	}

	public void init(IAddress addr,String serviceName)throws NamingException,JMSException
	{
		super.init(addr,serviceName);
	}

	public void close()
	{
		super.close();
	}

	public void reset()
	{
		super.reset();
	}
	
	public void send(byte[] msg,Properties msgHeader,String correlationID,String deliveryMode)
	{
		try{
			// In batch mode this only buffers the message; failures in the background batch sends
			// go through _send and never reach this handler.
			super.send(msg,msgHeader,correlationID,deliveryMode);
		}catch(JMSException e)
		{
			Exception ex = e.getLinkedException();
			log.error("send error", ex);
			if (ex instanceof MQException)
			{
				int reasonCode = ((MQException)ex).reasonCode;
				// 2009: connection to the queue manager is broken
				if (reasonCode == 2009)
				{
					// The "force" argument goes to the inherited update, which sets the block flag
					// and runs reset on a new thread.
					super.update(null,"force");
				}
			}else{
				log.error("no MQException occured...",e);
			}
		}
	}
	
	public void send(byte[] msg,Properties msgHeader,String correlationID)throws JMSException
	{
		try{
			// The inherited three-argument send calls send with an empty mode, which dispatches to
			// the four-argument override above, so its errors are normally handled there.
			super.send(msg,msgHeader,correlationID);
		}catch(JMSException e)
		{
			Exception ex = e.getLinkedException();
			log.error("send error", ex);
			if (ex instanceof MQException)
			{
				int reasonCode = ((MQException)ex).reasonCode;
				if (reasonCode == 2009)
				{
					super.update(null,"force");
				}
			}else{
				log.error("no MQException occured...",e);
			}
		}
	}
}
