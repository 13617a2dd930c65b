/*
 * Stand-in for the message client's ConnectionImpl (the message server's client, the maker's
 * product, served by no registry): one socket to the message server at the host and port of the
 * URI (tcp://host:port), speaking the frames that the ServerManager stand-in describes. Messages
 * pushed to a receiver go to its listener on the receiver's own thread, or wait for receive.
 */
package com.dc.messageclient.impl;

import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.transport.SelectorManager;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

public class ConnectionImpl implements Connection, Transport {

    private static final ThreadFactory DAEMONS = new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "message-client-listener");
            thread.setDaemon(true);
            return thread;
        }
    };

    private final Socket socket;
    private final ObjectOutputStream out;
    private final AtomicInteger requestIds = new AtomicInteger();
    private final AtomicLong receiverIds = new AtomicLong();
    private final Map<Integer, BlockingQueue<Object[]>> waiting = new ConcurrentHashMap<Integer, BlockingQueue<Object[]>>();
    private final Map<Long, ReceiverImpl> receivers = new ConcurrentHashMap<Long, ReceiverImpl>();
    private volatile TransportExceptionListener exceptionListener;
    private volatile boolean stopped;
    private volatile int timeOut = 10000;

    public ConnectionImpl(URI uri) throws IOException {
        socket = new Socket(uri.getHost(), uri.getPort());
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read(in);
            }
        }, "message-client-" + uri);
        reader.setDaemon(true);
        reader.start();
        SelectorManager.getInstance().register(this);
    }

    private void read(ObjectInputStream in) {
        try {
            while (true) {
                Object[] frame = (Object[]) in.readObject();
                if ((Integer) frame[0] < 0) {
                    ReceiverImpl receiver = receivers.get(frame[1]);
                    if (receiver != null) {
                        receiver.deliver(new MessageServerBytesMessage((byte[]) frame[2], (byte[]) frame[3]));
                    }
                } else {
                    BlockingQueue<Object[]> answer = waiting.remove(frame[0]);
                    if (answer != null) {
                        answer.offer(frame);
                    }
                }
            }
        } catch (Exception e) {
            boolean failed = !stopped;
            close();
            TransportExceptionListener listener = exceptionListener;
            if (failed && listener != null) {
                listener.onAsyncException(e);
            }
        }
    }

    /** Sends one request and waits for its answer; a refused request throws with the server's reason. */
    Object request(Object... args) throws IOException {
        if (stopped) {
            throw new ClosedChannelException();
        }
        int id = requestIds.incrementAndGet() & Integer.MAX_VALUE;
        BlockingQueue<Object[]> answer = new ArrayBlockingQueue<Object[]>(1);
        waiting.put(id, answer);
        Object[] frame = new Object[args.length + 1];
        frame[0] = id;
        System.arraycopy(args, 0, frame, 1, args.length);
        Object[] reply;
        try {
            synchronized (out) {
                out.writeObject(frame);
                out.reset();
                out.flush();
            }
            reply = answer.poll(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while waiting for the message server");
        } finally {
            waiting.remove(id);
        }
        if (reply == null) {
            throw new IOException("no answer from the message server within " + timeOut + " ms");
        }
        if (reply[2] != null) {
            throw stopped ? new ClosedChannelException() : new IOException((String) reply[2]);
        }
        return reply[1];
    }

    private void close() {
        stopped = true;
        SelectorManager.getInstance().unregister(this);
        for (BlockingQueue<Object[]> answer : waiting.values()) {
            answer.offer(new Object[] { -1, null, "connection closed" });
        }
        for (ReceiverImpl receiver : receivers.values()) {
            receiver.dispatcher.shutdown();
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public Session createSession() {
        return new SessionImpl();
    }

    public boolean existsQueue(String queueName) throws IOException {
        return (Boolean) request("EXISTS", queueName);
    }

    public Transport getTransport() {
        return this;
    }

    public void setTransportExceptionListener(TransportExceptionListener listener) {
        this.exceptionListener = listener;
    }

    public void stop() throws ServerException {
        close();
    }

    private class SessionImpl implements Session {
        private final List<Sender> senders = new ArrayList<Sender>();
        private final List<Receiver> receivers = new ArrayList<Receiver>();

        public synchronized Sender createSender(String queueName) {
            Sender sender = new SenderImpl(queueName);
            senders.add(sender);
            return sender;
        }

        public Receiver createReceiver(String queueName) throws IOException {
            return createReceiver(queueName, null);
        }

        public synchronized Receiver createReceiver(String queueName, String selector) throws IOException {
            Receiver receiver = new ReceiverImpl(queueName, selector);
            receivers.add(receiver);
            return receiver;
        }

        public synchronized void stop() throws ServerException {
            for (Sender sender : senders) {
                sender.stop();
            }
            for (Receiver receiver : receivers) {
                receiver.stop();
            }
            senders.clear();
            receivers.clear();
        }
    }

    private class SenderImpl implements Sender {
        private final String queueName;
        private volatile boolean senderStopped;

        SenderImpl(String queueName) {
            this.queueName = queueName;
        }

        public void send(DCMessage message) throws IOException {
            if (senderStopped) {
                throw new ClosedChannelException();
            }
            request("SEND", queueName, message.getAppHeader(), message.getAppBody());
        }

        public void stop() {
            senderStopped = true;
        }

        @Override
        public String toString() {
            return "Sender[" + queueName + "@" + socket.getRemoteSocketAddress() + "]";
        }
    }

    private class ReceiverImpl implements Receiver {
        private final long id = receiverIds.incrementAndGet();
        private final String queueName;
        private final BlockingQueue<MessageServerBytesMessage> inbox = new LinkedBlockingQueue<MessageServerBytesMessage>();
        private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(DAEMONS);
        private volatile ReceiverListener listener;

        ReceiverImpl(String queueName, String selector) throws IOException {
            this.queueName = queueName;
            receivers.put(id, this);
            try {
                request("SUB", id, queueName, selector);
            } catch (IOException e) {
                receivers.remove(id);
                dispatcher.shutdown();
                throw e;
            }
        }

        void deliver(final MessageServerBytesMessage message) {
            final ReceiverListener current = listener;
            if (current == null) {
                inbox.offer(message);
                return;
            }
            dispatcher.execute(new Runnable() {
                public void run() {
                    current.onMessage(message);
                }
            });
        }

        /** From now on every message that the selector takes goes to the listener. */
        public void setListener(ReceiverListener listener) {
            this.listener = listener;
            for (MessageServerBytesMessage message; (message = inbox.poll()) != null;) {
                deliver(message);
            }
            try {
                request("LISTEN", id);
            } catch (IOException e) {
                throw new IllegalStateException("receiver on " + queueName + " can not listen", e);
            }
        }

        public String getQueueName() {
            return queueName;
        }

        public String getSoleID() {
            return socket.getLocalPort() + "-" + id;
        }

        public Transport getTransport() {
            return ConnectionImpl.this;
        }

        public boolean modifySelector(String selector) {
            return modifySelectorAndReset(selector, null);
        }

        public boolean modifySelectorAndReset(String selector, String resetSelector) {
            try {
                return request("SELECT", id, selector, resetSelector) != null;
            } catch (IOException e) {
                return false;
            }
        }

        public void stop() throws ServerException {
            receivers.remove(id);
            dispatcher.shutdown();
            if (!stopped) {
                try {
                    request("UNSUB", id);
                } catch (IOException e) {
                    throw new ServerException("receiver on " + queueName + " can not stop", e);
                }
            }
        }

        public MessageServerBytesMessage receive() throws JMSException {
            return receive(0);
        }

        public MessageServerBytesMessage receiveNoWait() throws JMSException {
            return receive(-1);
        }

        /** Waits up to timeout ms, without end for 0; takes only what is there for a negative one. */
        public MessageServerBytesMessage receive(long timeout) throws JMSException {
            MessageServerBytesMessage message = inbox.poll();
            try {
                if (message == null) {
                    request("PULL", id, 1);
                    message = timeout < 0 ? inbox.poll() : timeout == 0 ? inbox.take()
                            : inbox.poll(timeout, TimeUnit.MILLISECONDS);
                    if (message == null) {
                        request("PULL", id, 0);
                        message = inbox.poll();
                    }
                }
            } catch (IOException e) {
                throw JMSExceptionSupport.create(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return message;
        }

        @Override
        public String toString() {
            return "Receiver[" + queueName + "@" + socket.getRemoteSocketAddress() + "#" + id + "]";
        }
    }
}
