/*
 * Creates the message receiver and sender implementations reflectively, from class names read from
 * ESBConfig under two property keys. Each factory method loads the named class, instantiates it
 * through its no-argument constructor and casts the result to the interface. Any exception in that
 * step is only printed and leaves the result null. A null result then becomes a logged
 * ClientConfigException. Every call builds a new instance.
 */
package com.renribex.impls.esb.communication;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.ClientConfigException;
import com.renribex.interfaces.esb.communication.IMessageReceiver;
import com.renribex.interfaces.esb.communication.IMessageSender;

import javax.jms.JMSException;

public class DualAsynImplConfig
{
	private static MyLog log = MyLogHelper.getFactory().getLog(DualAsynImplConfig.class);
	private static final String RECEIVER_IMPL = "com.renribex.messageReceiver.impl";
	private static final String SENDRE_IMPL = "com.renribex.messageSender.impl";
    public static IMessageReceiver getReceiverImpl()throws JMSException
    {
    	IMessageReceiver impl = null;
    	String value = ESBConfig.getConfig().getProperty(RECEIVER_IMPL);
    	if (value != null && value.length()!=0)
    	{
    		try
    		{
				if(log.isDebugEnabled())log.debug("value of [" +RECEIVER_IMPL + "] is " +value);
    			// The class needs an accessible no-argument constructor. A class that does not
    			// implement IMessageReceiver fails the cast, and the catch below absorbs that too.
    			impl = (IMessageReceiver)Class.forName(value).newInstance();
    		}
    		catch(Exception ce)
    		{
    			ce.printStackTrace();
    		}
    	}
    	// This is reached with null for an absent or empty setting as well as for any reflection
    	// failure, so all these cases share one error.
    	if (impl == null)
    	{
    		String errorDatail = "Config attribute [" + RECEIVER_IMPL +"] in mxsd_process.properties error";
			log.error(errorDatail);
    		throw new ClientConfigException(errorDatail);
    	}
    	return impl;
    }
    public static IMessageSender getSenderImpl()throws JMSException
    {
    	IMessageSender impl = null;
    	String value = ESBConfig.getConfig().getProperty(SENDRE_IMPL);
    	if (value != null && value.length()!=0)
    	{
    		try
    		{
				if(log.isDebugEnabled())log.debug("value of [" +SENDRE_IMPL + "] is " +value);
    			// Same rules as the receiver: a no-argument constructor is required, and a failed
    			// cast to IMessageSender is absorbed by the catch.
    			impl = (IMessageSender)Class.forName(value).newInstance();
    		}
    		catch(Exception ce)
    		{
    			ce.printStackTrace();
    		}
    	}
    	// A missing value, an empty value or a failed instantiation all lead here.
    	if (impl == null)
    	{
    		String errorDetail = "Config attribute [" + SENDRE_IMPL +"] in mxsd_client.properties error";
			log.error(errorDetail);
    		throw new ClientConfigException(errorDetail);
    	}
    	return impl;
    }
}
