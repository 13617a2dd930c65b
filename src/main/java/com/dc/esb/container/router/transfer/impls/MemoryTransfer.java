/*
 * Hands a message to an in-process shared queue instead of the network: requests go to the request
 * queue and replies to the response queue. A message that is not already an InnerMessage is read
 * from its IMXSDMessage form and wrapped with the service name, headers and a property map decoded
 * from the embedded context header.
 */
package com.dc.esb.container.router.transfer.impls;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.transfer.interfaces.RouterTransfer;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;
import com.renribex.impls.esb.client.HalfConcurrentQueue;
import com.renribex.interfaces.esb.IMXSDMessage;

import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;

public class MemoryTransfer implements RouterTransfer{
	public void send(String serviceName, Object msg, Properties appHeaders,boolean isReply) throws JMSException {
		InnerMessage para = null;
		if(msg instanceof InnerMessage){
			para = (InnerMessage)msg;
		}else{
			try {
				// Any object other than an InnerMessage is taken to be an IMXSDMessage, and its
				// read payload replaces msg.
				msg = ((IMXSDMessage)msg).readFromMessage(); 
				para=new InnerMessage(serviceName, msg, appHeaders, getDelocalized(appHeaders));
			} catch (JMSException e) {
				throw new JMSException(e.getMessage());
			} 
		}
		HalfConcurrentQueue request = null;
		if(!isReply){
			request = SharedQueueManager.getInstance().getReqQueue().getQueue();
		}else{
			request = SharedQueueManager.getInstance().getRespQueue().getQueue();
			// Clears the reply marker from the headers carried by the queued message before it is
			// enqueued.
			para.getAppHeaders().remove("MXSD_REPLY_TAG");
			
		}
		try {
			request.add(para);
		}catch (Throwable e) {
			e.printStackTrace();
			throw new JMSException(e.getMessage());
		}
	}
	
	private Map<String, PropertyBean> getDelocalized(Properties appHeaders) {
		Map<String, PropertyBean> delocalized = null;
		
		IEmbeddedContext sembedded = null;
		sembedded = ContextCoderDecoder.decode(appHeaders.getProperty("MXSD_embedded"));
		delocalized = sembedded.getValues();

		return delocalized;
	}
}
