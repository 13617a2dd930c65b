/*
 * Keeps one process-wide set of pooled JMS queue contexts, grouped by a key the caller picks.
 * create builds the pooled contexts for a key from a JMSDataSource and records the data source and
 * queue names in a DsCache under the same key. get hands out a pooled context or, once that key's
 * queue is empty, builds an extra one; releaseSession puts pooled contexts back and closes extras.
 * recycle closes idle contexts and the data sources, and the two maps share keys, so create must
 * run for a key before get returns anything for it.
 */
package com.dc.esb.container.protocol.jms.util;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class JMSSessionPool {
    /**
     * Created on the first getInstance call, which is synchronized, so concurrent first callers
     * all get the same pool.
     */
    private static JMSSessionPool jmsSessionPool = null;
    /**
     * Pool size used by create. It is static and replaced by any positive max, so a create with
     * max 0 builds as many contexts as the last positive max, or 10 if none was given.
     */
    private static int MAX_SESSION_SIZA = 10;

    public static synchronized JMSSessionPool getInstance() {
        if (jmsSessionPool == null) {
            jmsSessionPool = new JMSSessionPool();
        }
        return jmsSessionPool;
    }

    /**
     * Idle contexts per key; a context handed out by get is not in its queue until it is released.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue> pooldata = null;
    /**
     * Per key, what get needs to build extra contexts once the idle queue is empty.
     */
    private ConcurrentHashMap<String, DsCache> cacheds = null;

    private JMSSessionPool() {
        pooldata = new ConcurrentHashMap<String, ConcurrentLinkedQueue>();
        cacheds = new ConcurrentHashMap<String, DsCache>();
    }

    public void create(JMSDataSource jmsDataSource, int max, String key, String queueSender, String queueReceiver,
                       String selector) {
        if (max > 0) {
            MAX_SESSION_SIZA = max;
        }
        // A null key builds nothing and stores nothing.
        if (null != key) {
            ConcurrentLinkedQueue<JMSContext> cahcedata = new ConcurrentLinkedQueue<JMSContext>();
            for (int i = 0; i < MAX_SESSION_SIZA; i++) {
                JMSContext newjmsContext = createJmsContext(jmsDataSource, queueSender, queueReceiver, selector);
                // Marks the context as pooled, so releaseSession puts it back in the queue instead
                // of closing it.
                newjmsContext.setIsinit(true);
                cahcedata.add(newjmsContext);
            }
            DsCache dsCache = new DsCache();
            dsCache.setJmsDataSource(jmsDataSource);
            dsCache.setSendQName(queueSender);
            dsCache.setReceiveQName(queueReceiver);
            dsCache.setSelector(selector);
            // An existing key has its DsCache and queue replaced by the new ones.
            cacheds.put(key, dsCache);
            pooldata.put(key, cahcedata);
        }
    }

    public JMSContext get(String key) {
        JMSContext jmsContext = null;
        if (pooldata.containsKey(key)) {
            ConcurrentLinkedQueue<JMSContext> linkedQueue = pooldata.get(key);
            // The size check and the poll are separate steps; if another thread takes the last
            // context in between, poll returns null and the branch below builds a context.
            if (linkedQueue.size() > 0) {
                jmsContext = linkedQueue.poll();
            }
            if (null == jmsContext) {
                DsCache dsCache = cacheds.get(key);
                if (dsCache != null) {
                    jmsContext = createJmsContext(dsCache.getJmsDataSource(), dsCache.getSendQName(), dsCache.getReceiveQName(), null);
                    // Marked as not pooled, so releaseSession closes it and the queue never holds
                    // more than the contexts create built.
                    jmsContext.setIsinit(false);
                }
            }
        }
        // Null when create never stored the key.
        return jmsContext;
    }

    /**
     * Opens a new session on the data source's cached connection and, for each non-null queue
     * name, resolves the queue through JNDI, using a queue made by the session when the name is
     * not bound.
     */
    private JMSContext createJmsContext(JMSDataSource jmsDataSource, String sendQueue, String receiveQueue, String selector) {
        JMSContext jmsContext = new JMSContext();
        try {
            // Exceptions are rethrown unchecked, so no context comes back with its session, sender
            // or queue missing.
            QueueSession queueSession = jmsDataSource.getSession();
            jmsContext.setSession(queueSession);
            if (null != sendQueue) {
                Queue queue = (Queue) jmsDataSource.lookUp(sendQueue);
                if (null == queue) {
                    queue = queueSession.createQueue(sendQueue);
                }
                QueueSender queueSender = queueSession.createSender(queue);
                jmsContext.setQueueSender(queueSender);
            }
            if (null != receiveQueue) {

                Queue queue = (Queue) jmsDataSource.lookUp(receiveQueue);

                if (null == queue) {
                    queue = queueSession.createQueue(receiveQueue);
                }

                // No receiver is created here; only the resolved receive queue is kept on the
                // context.
                QueueReceiver queueReceiver = null;
                jmsContext.setQueueReceiver(queueReceiver);
                jmsContext.setRQueue(queue);
            }
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        } catch (JMSException e) {
            throw new IllegalStateException(e);
        }

        return jmsContext;
    }

    /**
     * A pooled context whose key is no longer in pooldata is neither queued nor closed; a null
     * context is ignored.
     */
    public void releaseSession(String key, JMSContext jmsContext) {
        ConcurrentLinkedQueue<JMSContext> linkedQueue = null;
        if (pooldata.containsKey(key)) {
            linkedQueue = pooldata.get(key);
        }
        if (jmsContext != null) {
            if (!jmsContext.isIsinit()) {
                jmsContext.close();
            } else {
                if (linkedQueue != null) {
                    linkedQueue.add(jmsContext);
                }
            }

        }
    }

    /**
     * Closes the idle contexts of every key, then closes each recorded data source. Contexts
     * handed out at that moment are not reached, and the keys stay in both maps.
     */
    public void recycle() {
        Set set = pooldata.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            ConcurrentLinkedQueue<JMSContext> cahcedata = pooldata.get(key);
            JMSContext jmsContext = null;
            while ((jmsContext = cahcedata.poll()) != null) {
                jmsContext.close();
            }
        }
        Set keyset = cacheds.keySet();
        Iterator iterator2 = keyset.iterator();

        while (iterator2.hasNext()) {
            String key = (String) iterator2.next();
            DsCache dsCache = cacheds.get(key);
            dsCache.getJmsDataSource().close();
        }
    }

    /**
     * Same as recycle() but for one key; a null or unknown key does nothing.
     */
    public void recycle(String key) {
        if (key != null) {
            if (pooldata.containsKey(key)) {
                ConcurrentLinkedQueue<JMSContext> cachedata = pooldata.get(key);
                JMSContext jmsContext = null;
                while ((jmsContext = cachedata.poll()) != null) {
                    jmsContext.close();
                }
            }
            if (cacheds.containsKey(key)) {
                DsCache dsCache = cacheds.get(key);
                dsCache.getJmsDataSource().close();
            }
        }
    }

    /**
     * Remembers, per key, the data source and queue names that create was given, so get can build
     * more contexts later.
     */
    private class DsCache {
        private String receiveQName;
        private String sendQName;
        private JMSDataSource jmsDataSource;
        private String selector = null;

        public String getSendQName() {
            return sendQName;
        }

        public void setSendQName(String sendQName) {
            this.sendQName = sendQName;
        }

        public String getReceiveQName() {
            return receiveQName;
        }

        public void setReceiveQName(String receiveQName) {
            this.receiveQName = receiveQName;
        }

        public JMSDataSource getJmsDataSource() {
            return jmsDataSource;
        }

        public void setJmsDataSource(JMSDataSource jmsDataSource) {
            this.jmsDataSource = jmsDataSource;
        }

        public void setSelector(String selector) {
            this.selector = selector;
        }

        public String getSelector() {
            return selector;
        }
    }

}
