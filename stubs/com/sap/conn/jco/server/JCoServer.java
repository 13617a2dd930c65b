/*
 * Stand-in for the SAP Java Connector (JCo), which no registry serves. An SAP system is not
 * rebuilt: destinations and servers are configured, but no SAP application server or gateway
 * answers, so a destination's repository and a server's calls are refused (JCoException).
 */
package com.sap.conn.jco.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A server registered under the program id of its settings; no SAP gateway calls it here. */
public class JCoServer {
    private final Properties properties;
    private DefaultServerHandlerFactory.FunctionHandlerFactory handlerFactory;
    private final List<JCoServerErrorListener> errorListeners = new ArrayList<JCoServerErrorListener>();
    private final List<JCoServerExceptionListener> exceptionListeners = new ArrayList<JCoServerExceptionListener>();
    private boolean started;

    JCoServer(Properties properties) {
        this.properties = properties;
    }

    public String getProgramID() {
        return properties.getProperty("jco.server.progid");
    }

    public void setCallHandlerFactory(DefaultServerHandlerFactory.FunctionHandlerFactory factory) {
        this.handlerFactory = factory;
    }

    public void addServerErrorListener(JCoServerErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addServerExceptionListener(JCoServerExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    /**
     * Only sets a flag: unlike real JCo, no gateway connection or listener thread starts.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
