/*
 * Starts background receive threads through LoopRecExecutor, sized by the request thread count;
 * its receive always returns null. handler is set before init, which reads the connector config
 * through it, and an init failure is only logged, so construction still succeeds.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.AbstractHandler;

public class ServerReceiveExecutor extends LoopRecExecutor {
    private static MyLog LOG = MyLogHelper.getFactory().getLog(ServerReceiveExecutor.class);
    public ServerReceiveExecutor(AbstractHandler handler) {
        this.handler = handler;
        try {
            init();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void init() throws Exception {
        int threadCount = ((IbmQProtocolConfig) (getHandler().getConnector().getConfig())).getRequest()
                .getThreadCount();
        super.init(threadCount);
    }

    @Override
    public <R>R receive(byte[]... byteArray) throws Exception {
        return null;
    }
}
