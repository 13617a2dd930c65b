/*
 * Stand-in for the microservice runtime (saturn) of the maker, which no registry serves:
 * connections over asynchronous TCP channels carrying frames of a 4-byte big-endian length and
 * the message bytes.
 */
package com.dalnovex.saturn.runtime.impl.protocol;

import com.dalnovex.saturn.runtime.interfaces.protocol.CallbackHandler;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;
import com.dalnovex.saturn.runtime.interfaces.protocol.IExceptionListener;
import com.dalnovex.saturn.runtime.interfaces.protocol.IMsgDealListener;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

/** One channel: frames are read in a loop and handed to the message listener. */
class Connect implements IConnect {
    private final AsynchronousSocketChannel channel;
    private volatile String groupID;
    private volatile IMsgDealListener msgDealListener;
    private volatile IExceptionListener exceptionListener;
    private volatile boolean stopped;

    Connect(AsynchronousSocketChannel channel) {
        this.channel = channel;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setMsgDealListener(IMsgDealListener listener) {
        this.msgDealListener = listener;
    }

    public void setExceptionListener(IExceptionListener listener) {
        this.exceptionListener = listener;
    }

    public void send(byte[] bytes, CallbackHandler handler) {
        ByteBuffer frame = ByteBuffer.allocate(4 + bytes.length);
        frame.putInt(bytes.length).put(bytes).flip();
        Throwable failure = null;
        synchronized (this) {
            try {
                while (frame.hasRemaining()) {
                    channel.write(frame).get();
                }
            } catch (Exception e) {
                failure = e.getCause() == null ? e : e.getCause();
            }
        }
        if (handler != null) {
            handler.Callback(failure == null, failure, this);
        } else if (failure != null) {
            fail(failure);
        }
    }

    public void stop() {
        stopped = true;
        try {
            channel.close();
        } catch (IOException e) {
            // closing twice or a broken channel: nothing left to free
        }
    }

    void startReading() {
        read(ByteBuffer.allocate(4), true);
    }

    private void read(final ByteBuffer buffer, final boolean header) {
        channel.read(buffer, null, new CompletionHandler<Integer, Object>() {
            public void completed(Integer count, Object attachment) {
                if (count < 0) {
                    failed(new EOFException("connection closed by the peer"), null);
                    return;
                }
                if (buffer.hasRemaining()) {
                    read(buffer, header);
                } else if (header) {
                    buffer.flip();
                    read(ByteBuffer.allocate(buffer.getInt()), false);
                } else {
                    IMsgDealListener listener = msgDealListener;
                    if (listener != null) {
                        listener.dealMsg(buffer.array());
                    }
                    read(ByteBuffer.allocate(4), true);
                }
            }

            public void failed(Throwable exc, Object attachment) {
                fail(exc);
            }
        });
    }

    private void fail(Throwable exc) {
        IExceptionListener listener = exceptionListener;
        if (!stopped && listener != null) {
            stop();
            listener.dealException(exc);
        }
    }
}
