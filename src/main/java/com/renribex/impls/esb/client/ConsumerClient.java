/*
 * ConsumerClient keeps one shared client and two listeners, and sends each incoming message to one
 * of them based on a reply flag. getInstance creates the client and both listeners on its first
 * call. onMessage reads the listeners from static fields, so getInstance must run before any
 * message arrives.
 */
package com.renribex.impls.esb.client;

import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.client.IClientHandler;
import com.renribex.interfaces.esb.client.IServiceHandler;
import com.renribex.interfaces.esb.communication.IMessageListener;

import javax.jms.JMSException;

public abstract class ConsumerClient implements IClientHandler,IMessageListener  {

	private static ESBClient esbClient;
	private static IMessageListener consumerListener;
	private static IMessageListener providerListener;
	public static ConsumerClient getInstance() {
		// The check and the creation are not synchronized, so concurrent first calls can each
		// build a client.
		if(esbClient==null){
			esbClient = (ESBClient)ESBClient.newInstance();
			// The listeners are inner-class instances of the new client, so they are tied to it.
			consumerListener= esbClient.new ConsumerListener();
			providerListener= esbClient.new ProviderListener();
		}
		return esbClient;
	}
	public void onMessage(IMXSDMessage msg) throws JMSException{
		// Only a value equal to "true", ignoring case, counts as a reply; a missing or other value
		// goes to the provider side.
		String replyTag = msg.getProperties().getProperty("MXSD_REPLY_TAG");
		if (replyTag != null && replyTag.equalsIgnoreCase("true"))
			consumerListener.onMessage(msg);
		else
			providerListener.onMessage(msg);
	}
	
	public IMessageListener getConsumerListener() {
		return consumerListener;
	}
	public IMessageListener getProviderListener() {
		return providerListener;
	}
	public IServiceHandler getHandler(){
		return  esbClient.getHandler();
	}

}
