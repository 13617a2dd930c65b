/*
 * Base for executors, holding the IConnector given at construction and exposing it to subclasses
 * and callers.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.protocol.IConnector;

public abstract class AbstractExecutor {
    protected IConnector connector;

    protected AbstractExecutor(IConnector connector) {
        this.connector = connector;
    }

    public IConnector getConnector() {
        return connector;
    }

}
