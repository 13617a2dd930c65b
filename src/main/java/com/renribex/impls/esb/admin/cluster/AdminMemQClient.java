/*
 * Sends admin request messages into shared in-memory queues and blocks each caller until a
 * matching reply arrives or its timeout passes. send picks the request queue set from the
 * MXSD_DISTINCT_TO header, stamps a random correlation id into the headers, registers a lock under
 * that id and waits on it. Listener threads, started once by the singleton constructor, take
 * replies from the "AdminReciverMQ" set, find the lock by the reply's correlation header, park the
 * reply in receiveMap and notify. synLockMap and receiveMap are the only state shared between
 * callers and listeners.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdminMemQClient {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            AdminMemQClient.class);

    private static final String INSENDERMQ = "AdminInMQ";

    private static final String OUTSENDERMQ = "AdminOutMQ";

    private static final String ADMINRECIVERMQ = "AdminReciverMQ";

    private static final String CORRELATION = "correlation";

    private CircleLinked<BlockingQueueAgent<InnerMessage>> respMQ;

    /**
     * One listener per queue taken from respMQ, sized by respMQ.getSize() when the listeners
     * start.
     */
    private QueueListener[] listenerThreads;

    /**
     * Correlation id to the monitor a waiting send call sleeps on; a listener removes the entry
     * when it delivers a reply.
     */
    private ConcurrentHashMap<String, byte[]> synLockMap = new ConcurrentHashMap<String, byte[]>();

    /**
     * Correlation id to a delivered reply, held until the waiting send call removes it.
     */
    private ConcurrentHashMap<String, InnerMessage> receiveMap = new ConcurrentHashMap<String, InnerMessage>();

    private static AdminMemQClient client = null;

    /**
     * Lazy double-checked creation; the first call also starts the listener threads through the
     * constructor.
     */
    public static AdminMemQClient getInstance() {
        if (client == null) {
            synchronized (AdminMemQClient.class) {
                if (client == null) {
                    client = new AdminMemQClient();
                }
            }
        }
        return client;

    }

    private AdminMemQClient() {
        respMQ = SharedQueueManager
                .getInstance().getMemoryQSetWithName(ADMINRECIVERMQ);
        startMemoryQueueListener();
    }

    public byte[] send(byte[] msg, Properties pro, long timeout)
            throws Throwable {
        CircleLinked<BlockingQueueAgent<InnerMessage>> reqMQ = null;
        // A missing header gives null, which never equals "local_in", so such messages go to the
        // "AdminOutMQ" set.
        if ("local_in".equalsIgnoreCase(getLocation(pro))) {
            reqMQ = SharedQueueManager
                    .getInstance().getMemoryQSetWithName(INSENDERMQ);
        } else {
            reqMQ = SharedQueueManager
                    .getInstance().getMemoryQSetWithName(OUTSENDERMQ);

        }
        BlockingQueueAgent<InnerMessage> queue = reqMQ.next();

        InnerMessage innerMessageReq = new InnerMessage(null, msg, pro, null);
        if (log.isDebugEnabled()) {
            log.debug("发送请求消息:" + innerMessageReq);
        }
        InnerMessage innerMessageResp = null;
        // A zero-length array serves only as a monitor for wait and notify.
        byte[] lock = new byte[0];
        String randomUUID = UUID.randomUUID().toString();
        pro.setProperty(CORRELATION, randomUUID);

        // 注册锁后再入队，监听线程凭关联 ID 唤醒等待者
        synLockMap.put(randomUUID, lock);
        // Holding the lock from enqueue until wait releases it means a listener's synchronized
        // notify cannot run before this thread is waiting, so a fast reply is not lost; after wait
        // returns by notify or by timeout, the reply is taken out of receiveMap.
        synchronized (lock) {
            queue.getQueue().add(innerMessageReq);
            lock.wait(timeout);
            innerMessageResp = receiveMap.remove(randomUUID);
        }

        // A null result means no reply was put in receiveMap before the wait ended.
        return (innerMessageResp == null) ? null : (byte[]) innerMessageResp
                .getMsg();
    }

    class QueueListener extends Thread {

        /**
         * Checked at the top of each loop pass; stopListense clears it so run ends after its
         * current pass.
         */
        private boolean started = true;

        private BlockingQueueAgent<InnerMessage> queue;

        public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
            this.queue = queue;
        }

        public void stopListense() {
            started = false;
            interrupt();
        }

        @Override
        public void run() {
            while (started) {
                try {
                    InnerMessage innerMsg = (InnerMessage) queue.getQueue().remove();
                    if (innerMsg != null) {
                        Properties appHeaders = innerMsg.getAppHeaders();
                        String correlationID = appHeaders
                                .getProperty(CORRELATION);
                        if (correlationID != null) {
                            // Removing the lock lets a correlation id be answered once; a reply
                            // whose id has no registered lock is dropped.
                            byte[] lock = synLockMap.remove(correlationID);
                            if (lock != null) {
                                // Storing the reply under the same monitor the sender waits on
                                // makes it visible to the sender's receiveMap.remove after it
                                // wakes.
                                synchronized (lock) {
                                    receiveMap.put(correlationID, innerMsg);
                                    lock.notify();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void startMemoryQueueListener() {
        int qCount = respMQ.getSize();
        listenerThreads = new QueueListener[qCount];
        for (int i = 0; i < qCount; i++) {
            BlockingQueueAgent<InnerMessage> queue = respMQ.next();
            listenerThreads[i] = new QueueListener(queue);
            new Thread(listenerThreads[i]).start();
        }
    }

    /**
     * Reads the routing header that send uses to choose between the in and out request queue sets.
     */
    private String getLocation(Properties prop) {
        return prop.getProperty("MXSD_DISTINCT_TO");
    }
}
