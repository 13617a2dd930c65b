/*
 * Tracks keys of contexts stored in memcached and, on a background thread, turns any that outlive
 * their timeout into error replies. put records each key with its start time; the thread walks the
 * queue, and for an expired key whose bean is still cached it removes the bean, rebuilds a fresh
 * context, marks it with error ESB-E-000052 and "isReply", and hands it to the adaptor frame. A
 * key whose bean is already gone is dropped from the queue.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.rubyeye.xmemcached.MemcachedClient;

public class CtxMonitor {

    private LinkedBlockingQueue<MonitorObj> mos;

    private MemcachedClient memcachedClient;

    private AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * Elapsed milliseconds are compared with the timeout inclusively, e.g. timestamp 1000, timeout
     * 500, now 1500 gives 500 >= 500, so it is timed out.
     */
    public boolean isTimeOut(MonitorObj ctx) {
        long ts = ctx.getTimestamp();
        long to = ctx.getTimeout();
        long tn = System.currentTimeMillis();
        return (tn - ts) >= to;
    }

    /**
     * Reads and then deletes the key, so each cached bean is claimed at most once; any client
     * exception is printed and null is returned, which the monitor loop treats as already gone.
     */
    public Object seek(String key) {
        Object obj = null;
        try {
            obj = memcachedClient.get(key);
            memcachedClient.delete(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void stop() {
        isStarted.compareAndSet(true, false);
    }

    /**
     * compareAndSet ensures only one monitor thread per running period; calling start again while
     * started does nothing.
     */
    public void start() {
        if (isStarted.compareAndSet(false, true)) {
            new Thread() {
                @Override
                public void run() {
                    while (isStarted.get()) {
                        // LinkedBlockingQueue's iterator is weakly consistent, so removing entries
                        // or putting new ones during the walk does not throw
                        // ConcurrentModificationException.
                        Iterator<MonitorObj> it = mos.iterator();
                        while (it.hasNext()) {
                            MonitorObj mo = it.next();
                            if (isTimeOut(mo)) {
                                // An expired entry whose bean is found stays queued; seek deleted
                                // the bean, so on a later pass the lookup returns null and the
                                // entry is removed.
                                CacheBean seek = (CacheBean) seek(mo.getKey());
                                if (seek != null) {
                                    IAdaptorFrame frame = AdaptorFactory
                                            .getAdaptorFrame();
                                    IBaseContext context = frame
                                            .createContext();
                                    Context2CacheBean.cacheBean2Ctx(seek,
                                            context);
                                    AdaptorHelper.setError(context,
                                            "ESB-E-000052",
                                            "Cached context times out!");
                                    context.setLocalizedValue("isReply", true);
                                    frame.incomming(context, null, 1);
                                } else {
                                    mos.remove(mo);
                                }
                            }
                            try {
                                // The pause sits inside the per-entry loop, so the thread waits 30
                                // seconds after each entry it checks, not once per pass.
                                Thread.sleep(1000 * 30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Package-private; the queue starts empty and the client is shared with the owner, which must
     * call start to begin monitoring.
     */
    CtxMonitor(MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
        this.mos = new LinkedBlockingQueue<>();
    }

    class MonitorObj {
        String key;
        long timestamp;
        long timeout;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * The timestamp is taken now, so the timeout counts from registration; put blocks only if the
     * queue is bounded, which this unbounded queue is not.
     */
    public void put(String key, long to) throws InterruptedException {
        MonitorObj mo = new MonitorObj();
        mo.setKey(key);
        mo.setTimestamp(System.currentTimeMillis());
        mo.setTimeout(to);
        this.mos.put(mo);
    }

}
