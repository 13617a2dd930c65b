/*
 * Copies entries of a Properties table onto a JMS message as string properties, but only entries
 * whose key starts with "MXSD_".
 */
package com.renribex.impls.esb.client.util;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessagePropertyHandle
{
	public MessagePropertyHandle()
	{
	}
	public static void addMessageProperty(Message msg,Properties properties)throws JMSException
    {
		Enumeration enus = properties.keys();
		String name;
		String value;
		while (enus.hasMoreElements())
		{
			// keys() lists only entries stored directly in this table, not its defaults.
			name = (String)enus.nextElement();
			if (name.startsWith("MXSD_"))
			{
				value = properties.getProperty(name);
				msg.setStringProperty(name,value);
			}
		}
	}
}
