package com.dc.esb.container.protocol.health.impl.f5;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Holds the F5 control status of this node. While it is running, health probes from the F5 load
 * balancer are answered from the node's health; once stopped they are answered with the failure
 * signal, which takes the node out of the pool. A node starts running until the console's F5
 * control says otherwise.
 */
public class F5Monitor {
    private static final MyLog log = MyLogHelper.getFactory().getLog(F5Monitor.class);
    /**
     * The instance is built eagerly, so every caller shares one status.
     */
    private static final F5Monitor instance = new F5Monitor();

    /**
     * volatile lets a stop set by the console thread be seen at once by the threads answering
     * probes, without a lock.
     */
    private volatile boolean running = true;

    private F5Monitor() {
    }

    public static F5Monitor getInstance() {
        return instance;
    }

    public void startF5() {
        running = true;
        log.info("F5 status set to RUNNING");
    }

    public void stopF5() {
        running = false;
        log.info("F5 status set to STOPPED");
    }

    public boolean isF5Running() {
        return running;
    }
}
