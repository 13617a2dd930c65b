/*
 * Stand-in for the message client's Connection (the message server's client, the maker's product,
 * served by no registry): one link to a message server.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;

public interface Connection {

    /** How long, in milliseconds, a request waits for the server's answer. */
    void setTimeOut(int timeOut);

    Session createSession();

    boolean existsQueue(String queueName) throws IOException;

    Transport getTransport();

    void stop() throws ServerException;
}
