/*
 * Stand-in for the message server's ServerManager (the maker's product, served by no registry): a
 * small message server that runs inside this program. It listens on the host and port of the
 * <connector> in its configuration and holds the queues named there in memory:
 *
 *   <messageserver>
 *     <connector protocol="tcp" host="127.0.0.1" port="4141"/>
 *     <queue name="IN.QUEUE"/>
 *     <persistence name="file" directory="store"/>
 *   </messageserver>
 *
 * Clients (ConnectionImpl) send it frames of serialized Object[]: {request id, command, args...};
 * it answers {request id, result, error} and pushes messages as {-1, receiver id, header, body}.
 * A message goes to one receiver of its queue whose selector matches (name='value' or
 * name<>'value' terms joined by AND), in turn among the receivers; a receiver takes messages while
 * it has a listener, or one for each receive.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.FilePersistenceBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.FormatHeaderUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerManager {

    private static final Pattern TERM = Pattern.compile(
            "\\s*([A-Za-z_$][\\w$.]*)\\s*(=|<>)\\s*(?:'((?:[^']|'')*)'|([\\w.+-]+))\\s*(?:(?i:AND)\\s+|$)");

    private static volatile ServerManager current;

    private final Config config;
    private final Map<String, MessageQueue> queues = new HashMap<String, MessageQueue>();
    private final Set<Handler> handlers = ConcurrentHashMap.<Handler> newKeySet();
    private final AtomicLong messageIds = new AtomicLong();
    private ServerSocket serverSocket;

    private ServerManager(Config config) {
        this.config = config;
        for (String name : config.getQueueNames()) {
            queues.put(name, new MessageQueue());
        }
    }

    /**
     * Reads the server configuration; the schema and the error configuration are not needed by
     * this stand-in.
     */
    public static ServerManager instance(InputStream serverConfig, InputStream schema, InputStream errorConfig,
            InputStream errorSchema) throws ConfigurationException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverConfig)
                    .getDocumentElement();
            Element connector = (Element) root.getElementsByTagName("connector").item(0);
            String protocol = connector.getAttribute("protocol");
            ConnectorBean admin = new ConnectorBean(protocol.isEmpty() ? "tcp" : protocol,
                    connector.getAttribute("host"), Integer.parseInt(connector.getAttribute("port")));
            List<String> queueNames = new ArrayList<String>();
            NodeList nodes = root.getElementsByTagName("queue");
            for (int i = 0; i < nodes.getLength(); i++) {
                queueNames.add(((Element) nodes.item(i)).getAttribute("name"));
            }
            Map<String, FilePersistenceBean> persistences = new LinkedHashMap<String, FilePersistenceBean>();
            nodes = root.getElementsByTagName("persistence");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                persistences.put(e.getAttribute("name"),
                        new FilePersistenceBean(e.getAttribute("name"), e.getAttribute("directory")));
            }
            current = new ServerManager(new Config(admin, queueNames, persistences));
            return current;
        } catch (Exception e) {
            throw new ConfigurationException("message server configuration can not be read", e);
        }
    }

    /** The configuration of the server made last. */
    public static Config getBrokerBean() {
        return current == null ? null : current.config;
    }

    public synchronized void start() throws IOException {
        ConnectorBean connector = config.getAdminConnector();
        serverSocket = new ServerSocket(connector.getPort(), 50, InetAddress.getByName(connector.getHost()));
        final ServerSocket listening = serverSocket;
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Handler handler = new Handler(listening.accept());
                        handlers.add(handler);
                        daemon(handler, "message-server-client");
                    }
                } catch (IOException e) {
                    // the server socket is closed by stop()
                }
            }
        }, "message-server-" + connector.getPort());
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Handler handler : handlers) {
            handler.close();
        }
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private MessageQueue queue(String name) throws ServerException {
        MessageQueue queue = queues.get(name);
        if (queue == null) {
            throw new ServerException("Queue with name[" + name + "] doesn't exist!");
        }
        return queue;
    }

    /** A selector as its terms {name, operator, value}; no terms match every message. */
    static List<String[]> parseSelector(String selector) {
        List<String[]> terms = new ArrayList<String[]>();
        if (selector == null || selector.trim().length() == 0) {
            return terms;
        }
        Matcher m = TERM.matcher(selector);
        int pos = 0;
        while (pos < selector.length()) {
            m.region(pos, selector.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("unsupported selector: " + selector);
            }
            terms.add(new String[] { m.group(1), m.group(2), m.group(3) != null ? m.group(3).replace("''", "'") : m.group(4) });
            pos = m.end();
        }
        return terms;
    }

    private static final class Stored {
        final Map<String, String> properties;
        final byte[] header;
        final byte[] body;

        Stored(Map<String, String> properties, byte[] body) {
            this.properties = properties;
            this.header = FormatHeaderUtil.getInstance().map2bytes(properties);
            this.body = body;
        }
    }

    private static final class Subscription {
        final Handler handler;
        final long id;
        final MessageQueue queue;
        List<String[]> selector;
        List<String[]> resetSelector;
        boolean listening;
        int credit;
        boolean dead;

        Subscription(Handler handler, long id, MessageQueue queue, List<String[]> selector) {
            this.handler = handler;
            this.id = id;
            this.queue = queue;
            this.selector = selector;
        }

        boolean takes(Map<String, String> properties) {
            if (dead || (!listening && credit <= 0)) {
                return false;
            }
            for (String[] term : selector) {
                String value = properties.get(term[0]);
                if (value == null || value.equals(term[2]) != "=".equals(term[1])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class MessageQueue {
        final LinkedList<Stored> messages = new LinkedList<Stored>();
        final List<Subscription> subscriptions = new ArrayList<Subscription>();
        int next;

        synchronized void put(Stored message) {
            messages.add(message);
            dispatch();
        }

        /** Hands each waiting message, oldest first, to the next receiver in turn that takes it. */
        synchronized void dispatch() {
            for (Iterator<Stored> it = messages.iterator(); it.hasNext();) {
                Stored message = it.next();
                int count = subscriptions.size();
                for (int i = 0; i < count; i++) {
                    Subscription s = subscriptions.get((next + i) % count);
                    if (!s.takes(message.properties)) {
                        continue;
                    }
                    try {
                        s.handler.write(new Object[] { -1, s.id, message.header, message.body });
                    } catch (IOException e) {
                        s.dead = true;
                        continue;
                    }
                    it.remove();
                    next = (next + i + 1) % count;
                    s.credit--;
                    if (s.resetSelector != null) {
                        s.selector = s.resetSelector;
                        s.resetSelector = null;
                    }
                    break;
                }
            }
        }
    }

    /** Serves one client connection. */
    private final class Handler implements Runnable {
        private final Socket socket;
        private final Map<Long, Subscription> subscriptions = new ConcurrentHashMap<Long, Subscription>();
        private ObjectOutputStream out;

        Handler(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                synchronized (this) {
                    out = new ObjectOutputStream(socket.getOutputStream());
                    out.flush();
                }
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    Object[] frame = (Object[]) in.readObject();
                    Object result = null;
                    String error = null;
                    try {
                        result = handle(frame);
                    } catch (Exception e) {
                        error = String.valueOf(e.getMessage());
                    }
                    write(new Object[] { frame[0], result, error });
                }
            } catch (Exception e) {
                // the client went away or stop() closed the socket
            } finally {
                close();
            }
        }

        synchronized void write(Object[] frame) throws IOException {
            out.writeObject(frame);
            out.reset();
            out.flush();
        }

        void close() {
            handlers.remove(this);
            for (Subscription s : subscriptions.values()) {
                synchronized (s.queue) {
                    s.queue.subscriptions.remove(s);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("unchecked")
        private Object handle(Object[] frame) throws ServerException {
            String command = (String) frame[1];
            if ("EXISTS".equals(command)) {
                return queues.containsKey(frame[2]);
            }
            if ("PERSISTENCES".equals(command)) {
                return new HashMap<String, FilePersistenceBean>(config.getPersistences());
            }
            if ("SEND".equals(command)) {
                MessageQueue queue = queue((String) frame[2]);
                Map<String, String> properties = FormatHeaderUtil.getInstance().bytes2map((byte[]) frame[3]);
                String id = "ID:" + config.getAdminConnector().getPort() + "-" + messageIds.incrementAndGet();
                properties.put("JMSMessageID", id);
                queue.put(new Stored(properties, (byte[]) frame[4]));
                return id;
            }
            if ("SUB".equals(command)) {
                Subscription s = new Subscription(this, (Long) frame[2], queue((String) frame[3]),
                        parseSelector((String) frame[4]));
                subscriptions.put(s.id, s);
                synchronized (s.queue) {
                    s.queue.subscriptions.add(s);
                }
                return Boolean.TRUE;
            }
            Subscription s = subscriptions.get(frame[2]);
            if (s == null) {
                throw new ServerException("no receiver " + frame[2]);
            }
            synchronized (s.queue) {
                if ("UNSUB".equals(command)) {
                    subscriptions.remove(s.id);
                    s.queue.subscriptions.remove(s);
                    return null;
                } else if ("LISTEN".equals(command)) {
                    s.listening = true;
                } else if ("PULL".equals(command)) {
                    s.credit = (Integer) frame[3];
                } else if ("SELECT".equals(command)) {
                    s.selector = parseSelector((String) frame[3]);
                    s.resetSelector = frame[4] == null ? null : parseSelector((String) frame[4]);
                } else {
                    throw new ServerException("unknown command " + command);
                }
                s.queue.dispatch();
            }
            return Boolean.TRUE;
        }
    }
}
