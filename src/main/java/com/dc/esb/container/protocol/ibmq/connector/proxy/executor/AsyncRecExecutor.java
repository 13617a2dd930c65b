/*
 * Starts background receive threads through LoopRecExecutor, sized by the response thread count;
 * its receive always returns null. The constructor sets handler before init because init reads the
 * connector config through it, and an init failure is only logged, so construction still succeeds.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.AbstractHandler;

public class AsyncRecExecutor extends LoopRecExecutor {
    private static MyLog log = MyLogHelper.getFactory().getLog(AsyncRecExecutor.class);

    public AsyncRecExecutor(AbstractHandler handler) {
        this.handler = handler;
        try {
            init();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void init() throws Exception {
        int threadCount = ((IbmQProtocolConfig) (getHandler().getConnector().getConfig())).getResponse()
                .getThreadCount();
        super.init(threadCount);
    }

    @Override
    public <R>R receive(byte[]... byteArray) throws Exception {
        return null;
    }
}
