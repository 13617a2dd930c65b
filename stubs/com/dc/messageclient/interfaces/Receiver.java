/*
 * Stand-in for the message client's Receiver (the message server's client, the maker's product,
 * served by no registry): takes messages from one queue of the server, those that match its
 * selector, either handed to its listener or asked for with receive.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import javax.jms.JMSException;

public interface Receiver {

    void setListener(ReceiverListener listener);

    String getQueueName();

    /** The identity of this receiver on the server. */
    String getSoleID();

    Transport getTransport();

    boolean modifySelector(String selector);

    /** Takes the selector for the next message only, then goes back to resetSelector. */
    boolean modifySelectorAndReset(String selector, String resetSelector);

    void stop() throws ServerException;

    MessageServerBytesMessage receive() throws JMSException;

    MessageServerBytesMessage receive(long timeout) throws JMSException;

    MessageServerBytesMessage receiveNoWait() throws JMSException;
}
