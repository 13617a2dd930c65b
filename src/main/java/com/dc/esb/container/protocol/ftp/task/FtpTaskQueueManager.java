/*
 * Keeps one bounded FTP task queue per host and port in a static concurrent map, handed out
 * through one shared instance. The three-argument getTaskQueue claims an address and creates its
 * queue, and fails if the address is already held. The two-argument getTaskQueue only looks a
 * queue up, and removeQueue frees the address so it can be claimed again.
 */
package com.dc.esb.container.protocol.ftp.task;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FtpTaskQueueManager {
    private static MyLog log = MyLogHelper.getFactory().getLog(FtpTaskQueueManager.class);
    private static FtpTaskQueueManager instance = new FtpTaskQueueManager();
    private static Map<String, FtpTaskQueue<QData>> taskQueues = new ConcurrentHashMap<String, FtpTaskQueue<QData>>();
    /**
     * Capacity given to every queue this manager creates.
     */
    private final static int QUEUE_SIZE = 20000;
    private FtpTaskQueueManager() {
    }
    public static FtpTaskQueueManager getInstance() {
        return instance;
    }
    public FtpTaskQueue<QData> getTaskQueue(String protocol, String host, int port) throws ConnectException {
        String key = host + ":" + port;
        FtpTaskQueue<QData> queue = taskQueues.get(key);
        if(queue == null) {
            queue = new FtpTaskQueue<QData>(QUEUE_SIZE, protocol);
            taskQueues.put(key, queue);
            return queue;
        }
        // A second claim on a held address fails, and the message names the protocol that already
        // holds it.
        throw new ConnectException("host [" + host + "] port [" + port + "] is already in used :" + queue.getProtocol());
    }

    /**
     * Returns null, after logging an error, when no queue was claimed for this address.
     */
    public FtpTaskQueue<QData> getTaskQueue(String host, int prot) {
        String key = host + ":" + prot;
        FtpTaskQueue<QData> queue = taskQueues.get(key);
        if(queue == null) {
           log.error("Can not find TaskQueue!  key :" + key);
        }
        return queue;
    }

    public void removeQueue(String host, int prot) {
        String key = host + ":" + prot;
        FtpTaskQueue<QData> queue = taskQueues.remove(key);
        // Logs null as the queue when nothing was registered under the key.
        log.debug("remove taskQueue by key :" + key + "  " + queue);
    }
}
