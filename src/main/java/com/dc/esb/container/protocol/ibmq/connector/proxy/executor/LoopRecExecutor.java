/*
 * Runs message receiving on background threads: init starts one LoopReceiveRunner per requested
 * thread in a shared thread group, and stop stops each runner and destroys the group. Subclasses
 * set handler before calling init, since the runners and the group name both come from it.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.AbstractHandler;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.LoopReceiveRunner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class LoopRecExecutor implements ReceiveExecutor {
    private static MyLog LOG = MyLogHelper.getFactory().getLog(LoopRecExecutor.class);

    protected ThreadGroup group;

    protected AbstractHandler handler;

    protected Queue<LoopReceiveRunner> runners = new ConcurrentLinkedQueue<LoopReceiveRunner>();

    protected void init(int threadCount) throws Exception {
        // A protocol named ibmq gives group thread-ibmq-TG and threads thread-ibmq-TG-0,
        // thread-ibmq-TG-1 and so on.
        group = new ThreadGroup("thread-" + getHandler().getConnector().getConfig().getProtocolName().concat("-TG"));
        for (int i = 0; i < threadCount; i++) {
            LoopReceiveRunner runner = new LoopReceiveRunner(getHandler());
            runners.add(runner);
            new Thread(group, runner, group.getName().concat("-").concat(String.valueOf(i))).start();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Current started [" + (i + 1) + "] LoopReceiveRunner.");
            }
        }
    }

    @Override
    public void stop() throws Exception {
        for (LoopReceiveRunner runner : runners) {
            runner.stop();
            runners.remove(runner);
        }
        // ThreadGroup.destroy throws IllegalThreadStateException while any thread of the group is
        // still alive.
        group.destroy();
    }

    protected AbstractHandler getHandler() {
        return handler;
    }
}
