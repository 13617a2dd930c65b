/*
 * Stand-in for the message client's Sender (the message server's client, the maker's product,
 * served by no registry): puts messages on one queue of the server.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;

public interface Sender {

    void send(DCMessage message) throws IOException;

    void stop() throws ServerException;
}
