/*
 * Keeps a process-wide, fixed list of sender and receiver contexts per key and hands them out in
 * turn rather than one caller at a time. create opens max contexts on one MOMDataSource, checking
 * that each named queue exists first. get picks the next context by an atomic counter, so several
 * callers can hold the same context at once. destroy closes contexts but leaves them in the list.
 */
package com.dc.esb.container.protocol.jms.util;

import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MOMSessionPool {

    /**
     * Built on the first getInstance call, with the null check repeated under a class lock.
     */
    private static MOMSessionPool instance = null;
    private ConcurrentHashMap<String, MOMContextWithCounter> pool = null;

    /**
     * get single instance
     *
     * @return
     */
    public static MOMSessionPool getInstance() {
        if (instance == null) {
            synchronized (MOMSessionPool.class) {
                if (instance == null) {
                    instance = new MOMSessionPool();
                }
            }
        }
        return instance;
    }

    private MOMSessionPool() {
        pool = new ConcurrentHashMap<String, MOMContextWithCounter>();
    }


    /**
     * Contexts are built in order; if one throws, nothing is stored under key. A successful call
     * replaces any earlier entry for the key.
     */
    public void create(MOMDataSource ds, int max, String key, String sQueue, String rQueue, String selector) throws IOException, URISyntaxException, ServerException, QueueNotExist {
        List<MOMContext> bq = new ArrayList<MOMContext>(max);
        for (int i = 0; i < max; i++)
            bq.add(create(ds, sQueue, rQueue, selector));

        MOMContextWithCounter mm = new MOMContextWithCounter();
        mm.setBq(bq);
        pool.put(key, mm);
    }

    /**
     * Each context gets its own session from ds. A queue name is checked on the connection before
     * its sender or receiver is made, so a missing queue throws QueueNotExist with the name.
     */
    private MOMContext create(MOMDataSource ds, String sQueue, String rQueue, String selector) throws IOException, URISyntaxException, ServerException, QueueNotExist {
        Session session = ds.getSession();
        MOMContext context = new MOMContext();
        if (sQueue != null) {
            boolean queueExist=ds.getConnection().existsQueue(sQueue);
            if (!queueExist)
                throw new QueueNotExist("Queue with name["+sQueue+"] doesn't exist!");
            context.setSender(session.createSender(sQueue));
        }
        if (rQueue != null) {
            boolean queueExist=ds.getConnection().existsQueue(rQueue);
            if (!queueExist)
                throw new QueueNotExist("Queue with name["+rQueue+"] doesn't exist!");

            Receiver recv = null;
            // With a selector the two-argument createReceiver is used; with null, the one-argument
            // one.
            if (selector != null)
                recv = session.createReceiver(rQueue, selector);
            else
                recv = session.createReceiver(rQueue);
            context.setReceiver(recv);
        }
        context.setDatasource(ds);

        return context;

    }

    /**
     * 将MOMContext对象返回到Session池中
     *
     * @param key
     * @param context
     */
    public void releaseSession(String key, MOMContext context) {

        // A key create never stored throws NullPointerException here.
        List<MOMContext> bq = pool.get(key).getBq();
        if (bq != null) {
            // get never removes contexts, so one obtained from get is already listed and is not
            // added again; only a context from elsewhere is appended.
            if (!bq.contains(context))
                bq.add(context);
        }
    }

    public void destroy(String key) {
        List<MOMContext> bq = pool.get(key).getBq();
        if (bq != null) {
            MOMContext ctx = null;
            for (int i = 0; i < bq.size(); i++) {
                // Contexts stay in the list after close, so get can still return them.
                bq.get(i).close();
            }
        }
    }

    public void destroy(String key, int count) {
        List<MOMContext> bq = pool.get(key).getBq();
        if (bq != null) {
            // The count is capped at the list size: count 5 on 3 contexts closes indexes 0 to 2.
            int i = count > bq.size() ? bq.size() : count;
            for (int j = 0; j < i; j++) {
                bq.get(j).close();
            }
        }
    }

    /**
     * An unknown key throws NullPointerException, since the map entry is read without a check.
     */
    public MOMContext get(String key) {
        MOMContextWithCounter momContextWithCounter = pool.get(key);
        List<MOMContext> bq = momContextWithCounter.getBq();

        // Example: with 3 contexts the counter 1,2,3,4 picks 1,2,0,1; an empty list throws
        // ArithmeticException, and the sign bit is masked so overflow never gives a negative index.
        int count = (momContextWithCounter.getCounter().incrementAndGet() & Integer.MAX_VALUE) % bq.size();
        MOMContext context = null;
        if (bq != null) {
            context = bq.get(count);
        }
        return context;
    }

    /**
     * Pairs a key's context list with the counter that get increments on each call.
     */
    class MOMContextWithCounter {
        private List<MOMContext> bq;
        private AtomicInteger counter = new AtomicInteger();

        public void setCounter(AtomicInteger counter) {
            this.counter = counter;
        }

        public List<MOMContext> getBq() {
            return bq;
        }

        public AtomicInteger getCounter() {
            return counter;
        }

        public void setBq(List<MOMContext> bq) {
            this.bq = bq;
        }
    }
}
