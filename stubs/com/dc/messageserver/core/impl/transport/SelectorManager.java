/*
 * Stand-in for the message server's SelectorManager (the maker's product, served by no registry):
 * keeps the client connections open in this program, so that close() ends all of them at shutdown.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageclient.interfaces.Connection;
import com.dc.messageserver.core.interfaces.ServerException;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SelectorManager {

    private static final SelectorManager instance = new SelectorManager();

    private final Set<Connection> connections = ConcurrentHashMap.<Connection> newKeySet();

    public static SelectorManager getInstance() {
        return instance;
    }

    public void register(Connection connection) {
        connections.add(connection);
    }

    public void unregister(Connection connection) {
        connections.remove(connection);
    }

    /** Stops every open connection; the first failure is thrown after all were tried. */
    public void close() throws ServerException {
        ServerException failure = null;
        for (Connection connection : new ArrayList<Connection>(connections)) {
            try {
                connection.stop();
            } catch (ServerException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
