/*
 * A reconnect strategy: reconnect returns a new connection for a URI on a channel group, and stop
 * ends further attempts.
 */
package com.dc.esb.container.protocol.microservice;

import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;

import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;

public interface IReConnectPolicy {
    public IConnect reconnect(URI uri, AsynchronousChannelGroup group,Throwable e);
    void stop();
}
