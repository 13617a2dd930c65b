/*
 * Handles each MOM byte message delivered to a registered receiver and turns it into an inbound
 * reply for the adaptor frame. It rebuilds a context from the message properties and attaches the
 * connector, the raw message and a reply flag. It then passes the context to `incomming` with the
 * connector's protocol mode.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextPropertiesConverter;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;

public class MOMClientListener implements ReceiverListener {
	private JMSClientConnector connector = null;
	public MOMClientListener(IConnector conn){
		connector = (JMSClientConnector) conn;
	}
	
	@Override
	public void onMessage(MessageServerBytesMessage msg) {
		// first get adaptorFrame
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		
		// Converting the properties restores the values the sender put on the message as context
		// entries.
		IBaseContext context = ContextPropertiesConverter.properties2Context(msg.getProperties());
		context.setLocalizedValue("connector", this.connector);
		// The proxy's `receive` later reads the message body back from the context under this
		// "jmsRespMsg" key.
		context.setLocalizedValue("jmsRespMsg", msg);
		context.setLocalizedValue("isReply", true);
		// Only mode 1 adds the response read timeout, cast to int, as the "asynTimeout" value.
		if (this.connector.getProtocolMode() == 1)
			context.setLocalizedValue("asynTimeout", (int)connector.getConfig().getRespConfig().getReadTimeout());

		frame.incomming(context, null, connector.getProtocolMode());
	}

}
