/*
 * Turns each response-queue message into a reply context, holding the connector, the message under
 * jmsRespMsg (read by MQConsumerProxy.receive) and an isReply flag, and hands it to the adaptor
 * frame in the connector's protocol mode.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;

import javax.jms.Message;
import javax.jms.MessageListener;

public class WLClientListener implements MessageListener {
    private JMSClientConnector connector;

    /**
     * The connector must be a JMSClientConnector, else the cast fails.
     */
    public WLClientListener(IConnector connector) {
        this.connector = (JMSClientConnector) connector;
    }

    public void onMessage(final Message msg) {
        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();

        IBaseContext context = frame.createContext();

        context.setLocalizedValue("connector", connector);
        context.setLocalizedValue("jmsRespMsg", msg);
        context.setLocalizedValue("isReply", true);

        // mode 1 is asynchronous request/response
        if (connector.getProtocolMode() == 1)
            context.setLocalizedValue("asynTimeout",
                    (int) connector.getConfig().getRespConfig().getReadTimeout());

        // In mode 1 the read timeout, narrowed to int, has been set as asynTimeout before this
        // hand-off.
        frame.incomming(context, null, connector.getProtocolMode());
    }

}
