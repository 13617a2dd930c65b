/*
 * Adds to AbstractExecutor one shared, unbounded LinkedBlockingQueue of IbmQInfo connections that
 * subclasses can fill and use as a pool.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractSingleExecutor extends AbstractExecutor {
    /**
     * CorrelationRecExecutor borrows from this queue with poll and returns with offer, so it holds
     * only connections not in use.
     */
    protected BlockingQueue<IbmQInfo> queue = new LinkedBlockingQueue<IbmQInfo>();

    protected AbstractSingleExecutor(IConnector connector) {
        super(connector);
    }

    public BlockingQueue<IbmQInfo> getQueue() {
        return queue;
    }
}
