/*
 * Stand-in for the message client's Session (the message server's client, the maker's product,
 * served by no registry).
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;

public interface Session {

    Sender createSender(String queueName);

    Receiver createReceiver(String queueName) throws IOException;

    Receiver createReceiver(String queueName, String selector) throws IOException;

    /** Stops the senders and receivers made by this session. */
    void stop() throws ServerException;
}
