/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.impl.protocol;

import com.dalnovex.saturn.runtime.interfaces.protocol.IAcceptListener;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;
import com.dalnovex.saturn.runtime.interfaces.protocol.IMsgDealListener;
import com.dalnovex.saturn.runtime.interfaces.protocol.IServerConnect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

public class ConnectFactory {
    /** Connects to tcp://host:port; listener, when not null, takes the frames that come back. */
    public static IConnect createClient(URI uri, IMsgDealListener listener, AsynchronousChannelGroup group)
            throws IOException {
        AsynchronousSocketChannel channel = AsynchronousSocketChannel.open(group);
        try {
            channel.connect(new InetSocketAddress(uri.getHost(), uri.getPort())).get();
        } catch (Exception e) {
            channel.close();
            throw new IOException("cannot connect to " + uri, e.getCause() == null ? e : e.getCause());
        }
        Connect connect = new Connect(channel);
        connect.setMsgDealListener(listener);
        connect.startReading();
        return connect;
    }

    /** Listens on tcp://host:port; each accepted connection goes to listener before it is read. */
    public static IServerConnect createServer(URI uri, final IAcceptListener listener, AsynchronousChannelGroup group)
            throws IOException {
        final AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open(group);
        server.bind(new InetSocketAddress(uri.getHost(), uri.getPort()));
        server.accept(null, new CompletionHandler<AsynchronousSocketChannel, Object>() {
            public void completed(AsynchronousSocketChannel channel, Object attachment) {
                server.accept(null, this);
                Connect connect = new Connect(channel);
                listener.onAccept(connect);
                connect.startReading();
            }

            public void failed(Throwable exc, Object attachment) {
                // the server was closed
            }
        });
        return new IServerConnect() {
            public void stop() throws IOException {
                server.close();
            }
        };
    }
}
