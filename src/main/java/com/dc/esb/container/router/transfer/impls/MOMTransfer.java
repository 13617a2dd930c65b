/*
 * Forwards a message to message listeners obtained from the router manager, taking them in turn.
 * An InnerMessage is first unwrapped, and the payload becomes a byte body: an IServiceDataObject
 * is serialized and a byte array passes through. The body is then sent with the headers as an
 * MXSDMessage to the chosen listener.
 */
package com.dc.esb.container.router.transfer.impls;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.transfer.interfaces.RouterTransfer;
import com.renribex.impls.esb.MXSDMessage;
import com.renribex.impls.esb.client.batch.MessageUnit;
import com.renribex.impls.esb.router.RoutingFactory;
import com.renribex.interfaces.esb.communication.IMessageListener;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;

public class MOMTransfer implements RouterTransfer{
	private static MyLog log =  MyLogHelper.getFactory().getLog(MOMTransfer.class);
	/**
	 * Fetched lazily on first use and then reused; the same Vector also serves as the lock that
	 * guards the turn counter.
	 */
	private Vector<IMessageListener> listeners=null;
	private int index;
	/**
	 * The service name and reply flag are not consulted; every call goes to the next listener in
	 * turn.
	 */
	public void send(String serviceName, Object msg, Properties appHeaders,boolean isReply) {
		deliveryToListener(msg,appHeaders);
	}
	private void deliveryToListener(Object msg,Properties appHeaders){
		if(msg instanceof InnerMessage){
			msg = ((InnerMessage)msg).getMsg();
		}
		// Stays null when serialization fails or the message is null or of another type; each case
		// is only logged and the null body is still forwarded.
		byte[] body=null;
		if(msg instanceof IServiceDataObject){
			IServiceDataObject data = (IServiceDataObject)msg;
	    	try {
				body = DataFactory.getSDOHelper().save(data, null);
			} catch (IOException e) {
				e.printStackTrace();
				log.error("Router serial SDO failed. ",e);
			}
		}else if(msg instanceof byte[]){
			body=(byte[])msg;
		}else if(msg==null){
			log.error("Current sdo is NULL！");
		}else{
			log.error("Router received a error message with type "+msg.getClass().getName());
		}
    	
    	IMessageListener listener = getCurrentListener();
    	// drop the reply marker before forwarding
    	appHeaders.remove("MXSD_REPLY_TAG");
    	MessageUnit mu = new MessageUnit(appHeaders, body); 
    	try {
			listener.onMessage(new MXSDMessage(mu));
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	// picks the listeners in turn
	private IMessageListener getCurrentListener(){
		if(listeners==null){
			listeners=RoutingFactory.getRouterManager().getListeners();
		}
		// With three listeners the index runs 0, 1, 2 and then resets to 0 before the fourth pick.
		synchronized(listeners){
			if(index>=listeners.size())
				index=0;
			return listeners.get(index++);
		}
	}
}
