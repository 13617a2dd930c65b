/*
 * Wraps one messaging connection, opened in the constructor from a provider URI with the given
 * timeout applied. Every session comes from that one connection, and close stops it.
 */
package com.dc.esb.container.protocol.jms.util;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class MOMDataSource {

    private String providerURL = null;
    private int connTimeout = 10000;

    private Connection conn = null;

    /**
     * A malformed URL fails here with URISyntaxException, before any connection object exists.
     */
    public MOMDataSource(String providerURL, int connTimeout) throws IOException, ServerException, URISyntaxException {
        this.providerURL = providerURL;
        this.connTimeout = connTimeout;
        createConnection();
    }

    private void createConnection() throws IOException, ServerException, URISyntaxException {
        conn = new ConnectionImpl(new URI(providerURL));
        conn.setTimeOut(connTimeout);
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Synchronized on this data source, so two close calls never run stop at the same time.
     */
    public synchronized void close() {
        if (conn != null) {
            try {
                conn.stop();
            } catch (ServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call asks the shared connection for a new session; null comes back only when no
     * connection is held.
     */
    public Session getSession() {
        Session session = null;
        if (conn != null) {
            session = conn.createSession();
        }
        return session;
    }
}
