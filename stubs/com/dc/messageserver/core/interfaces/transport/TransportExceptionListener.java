/*
 * Stand-in for the message server's TransportExceptionListener (the maker's product, served by no
 * registry).
 */
package com.dc.messageserver.core.interfaces.transport;

public interface TransportExceptionListener {

    void onAsyncException(Throwable error);
}
