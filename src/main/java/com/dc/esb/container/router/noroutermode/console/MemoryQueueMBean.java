/*
 * Standard JMX management interface for a queue's depth limit, timeout, message list and clearing;
 * the reload methods read values and the set methods return a success flag.
 */
package com.dc.esb.container.router.noroutermode.console;

public interface MemoryQueueMBean {
    public static final String QUEUE_REQ = "requestQueue";
    public static final String QUEUE_RES = "responseQueue";
    public static final String QUEUE_MAILBOX = "mailboxQueue";
    /**
     * Queue type codes 0 to 3; only the first three have a matching name constant above.
     */
    public static final int QT_REQ = 0;
    public static final int QT_RES = 1;
    public static final int QT_MAILBOX = 2;
    public static final int QT_MEMORY = 3;

    public abstract long reloadMaxQueueDepeth();
    public abstract long reloadQueueDepeth();
    public abstract long reloadTimeOut();
    public abstract boolean setMaxQueueDepeth(int count);
    public abstract boolean setTimeOut(long timeout);
    public abstract String[] reloadQueueMessageList();
    public abstract boolean clear();
}
