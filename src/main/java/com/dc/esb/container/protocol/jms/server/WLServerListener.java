/*
 * Handles each incoming JMS message by creating a context, storing the message and the connector
 * in it, and passing it to the adaptor frame with the connector's protocol mode.
 */
package com.dc.esb.container.protocol.jms.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;

import javax.jms.Message;
import javax.jms.MessageListener;

public class WLServerListener implements MessageListener {
	private JMSServerConnector connector = null;

	public WLServerListener(IConnector connector) {
		// The connector must be a JMSServerConnector or the cast throws.
		this.connector = ((JMSServerConnector) connector);
	}
    @Override
	public void onMessage(Message message) {
		IBaseContext context = null;
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		// Modes 0 and 1 create a plain context and mode 2 a cached one.
		switch (connector.getProtocolMode()) {
		case 0:
		case 1:
			context = frame.createContext();
			break;
		case 2:
			context = frame.createCachedContext();
			break;
		default:
			break;
		}
		// The provider proxies' receive reads the request back under this key.
		context.setLocalizedValue("jmsReqMsg", message);
		context.setLocalizedValue("connector", connector);
		frame.incomming(context, null, connector.getProtocolMode());
	}
}
