/*
 * Hands each incoming JMS message to the adaptor frame. A fresh context is created per message and
 * carries the message under "jmsReqMsg" and this listener's connector under "connector". The
 * context is then passed to the frame's incomming call.
 */
package com.dc.esb.container.protocol.ws.server.jms;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;

import javax.jms.Message;
import javax.jms.MessageListener;

public class JMSListener implements MessageListener {

	private WSServerConnector connector = null;
	/**
	 * One frame is fetched when the listener is built and reused for every message.
	 */
	private IAdaptorFrame frame =  AdaptorFactory.getAdaptorFrame();
	
	public JMSListener(WSServerConnector connector){
		this.connector = connector;
	}

	public void onMessage(Message message) {
		IBaseContext context = frame.createContext();
		context.setLocalizedValue("jmsReqMsg", message);
		context.setLocalizedValue("connector", this.connector);
		frame.incomming(context, null, 0);
	}

}
