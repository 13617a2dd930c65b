/*
 * Stand-in for the message server's Transport (the maker's product, served by no registry): the
 * link of a client connection to the server.
 */
package com.dc.messageserver.core.interfaces.transport;

public interface Transport {

    /** The listener is told when the link fails while it is in use. */
    void setTransportExceptionListener(TransportExceptionListener listener);
}
