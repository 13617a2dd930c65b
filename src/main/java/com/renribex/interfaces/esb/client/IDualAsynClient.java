/*
 * Dual asynchronous client that starts listeners for one or two string keys, sends a payload with
 * Properties and four strings, and keeps receivers and senders in maps keyed by string. The
 * inherited interface adds a listener start bound to an explicit IAddress.
 */
package com.renribex.interfaces.esb.client;

import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;
import com.renribex.interfaces.esb.communication.IMessageSender;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public abstract interface IDualAsynClient extends IDualAsynClientExtend {
	public static final char CONNECT_CHARACTER = '+';

	public abstract void startListener(String paramString1, String paramString2,
			IMessageListener paramIMessageListener) throws JMSException;

	public abstract void startListener(String paramString,
			IMessageListener paramIMessageListener) throws JMSException;

	public abstract void send(String paramString1, String paramString2,
			byte[] paramArrayOfByte, Properties paramProperties,
			String paramString3, String paramString4) throws JMSException,
			NamingException;

	public abstract void setClientConfig(IClientConfig paramIClientConfig);

	public abstract void close() throws JMSException;

	/**
	 * Receivers are held as a list per key, so one key can have several receivers, and
	 * removeReceiver takes only the key.
	 */
	public abstract void addRecevier(String paramString,
			IMessageReceiver paramIMessageReceiver);

	public abstract void removeReceiver(String paramString);

	public abstract Map<String, List<IMessageReceiver>> getReceivers();

	public abstract Map<String, IMessageSender> getSenders();
}
