/*
 * Provides synchronous request/reply on top of the asynchronous message client and also serves
 * incoming requests. Each send gets a sequence id, registers a placeholder in match, sends
 * one-way, and waits on that placeholder. The wait ends when Listener swaps in the reply body and
 * notifies, or when the timeout passes. Messages without dual_seq, and every message to the second
 * listener, go into requests. One dispatcher thread hands each of these to a 30-thread pool that
 * runs reply, which calls a Dispatch implementation and sends any result back one-way. The
 * singleton is built lazily on first getInstance.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.DefaultDispatchImpl;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.Dispatch;
import com.dc.esb.dualasyn.interfaces.exception.IllegalAppHeaderException;
import com.dc.esb.dualasyn.interfaces.momclient.IAsynchronousClient;
import com.dc.esb.dualasyn.interfaces.momclient.ISynchroClient;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.FormatHeaderUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.util.TimeoutController;

public class SynchroClientImpl implements ISynchroClient {

    private static volatile SynchroClientImpl asyn2syn = null;

    public static SynchroClientImpl getInstance() throws IOException,
            com.dc.messageserver.core.interfaces.ServerException,
            URISyntaxException,
            com.dc.esb.dualasyn.interfaces.exception.ServerException {
        // Double-checked locking on a volatile field; the instance is constructed at most once
        // under the class lock.
        if (asyn2syn == null) {
            synchronized (SynchroClientImpl.class) {
                if (asyn2syn == null)
                    asyn2syn = new SynchroClientImpl();
            }
        }
        return asyn2syn;
    }

    /**
     * Class-wide suffix counter for getseq, incremented under the class lock.
     */
    private static int count = 0;

    private IAsynchronousClient momClient;

    private static final String TIMEOUT_ATTR = "dual.time.out";
    /**
     * Default wait for a reply in milliseconds; dual.time.out overrides it, and a value that fails
     * to parse leaves 60000.
     */
    private int timeout = 60 * 1000;

    private static MyLog logger = MyLogHelper.getFactory().getLog(
    		SynchroClientImpl.class);

    /**
     * Completes pending sends with their replies and passes any message without dual_seq on as an
     * incoming request.
     */
    public class Listener implements ReceiverListener {
        /**
         * message should include : 1.appheader 2.appbody 3.tag 4.if this tag
         * exist in control then it's a response ,process it as response,and
         * sleeper wakeup,else this tag doesn't exist in control ,process the
         * message as a recieve
         */
        public void onMessage(MessageServerBytesMessage message) {
            final Map<String, Object> properties = message.getProperties();

            if (logger.isInfoEnabled()) {
                logger.info("SynchroClientImpl receive a message with header "
                        + properties.toString());

            }
            Object obj = null;
            String seq = (String) properties.get("dual_seq");
            String reply_tag = (String) properties.get("dual_reply_tag");
            byte[] messageBody = message.getAppBody();

            if (seq == null) {
                addRequest(message);
                return;
            }

            // A missing entry means no sender is waiting: the id is unknown, or the sender already
            // removed it after timing out. The message is dropped, and it is logged when flagged
            // as a reply.
            obj = match.get(seq);
            if (obj == null) {
                if (reply_tag != null
                        && reply_tag.equalsIgnoreCase("true")) {
                    logger.error("response with header "
                            + properties.toString() + " time out");
                }
                return;
            }

            // Locks the same object the sender waits on. Replacing the entry before notify lets
            // the sender, which re-reads match under this lock, see the body whether or not it is
            // already waiting.
            synchronized (obj) {
                if (seq != null)
                    match.put(seq, messageBody);
                try {
                    obj.notify();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a sequence id to the waiting sender's lock object or, once a reply arrives, to its body
     * as byte[]; the sender removes the entry when it stops waiting.
     */
    private ConcurrentHashMap match = new ConcurrentHashMap();
    /**
     * FIFO of incoming request messages, guarded by its own monitor, which is also what the
     * dispatcher thread waits on.
     */
    private LinkedList requests = new LinkedList();
    /**
     * Set only at the end of the constructor, after startRunner.
     */
    private AtomicBoolean runnerStarted = new AtomicBoolean();

    private Dispatch dispatch;

    private SynchroClientImpl() throws IOException,
            com.dc.messageserver.core.interfaces.ServerException,
            URISyntaxException,
            com.dc.esb.dualasyn.interfaces.exception.ServerException {

        momClient = AsynchronousMOMClient.getInstance();

        ReceiverListener inlistener = new Listener();

        // Queues every message it receives as a request, with no reply matching.
        ReceiverListener outlistener = new ReceiverListener() {
            public void onMessage(MessageServerBytesMessage message) {
                final Map<String, Object> properties = message.getProperties();

                if (logger.isInfoEnabled()) {
                    logger.info("SynchroClientImpl receive a message with header "
                            + properties.toString());

                }
                addRequest(message);
            }
        };

        momClient.startListener(inlistener, outlistener);

        String timeout = Config.getInstance().getProperties().getProperty(
                TIMEOUT_ATTR);
        if (timeout != null && timeout.trim().length() > 0) {
            try {
                this.timeout = Integer.parseInt(timeout);
                if (logger.isInfoEnabled()) {
                    logger.info("attr named [" + TIMEOUT_ATTR + " set to "
                            + this.timeout);
                }
            } catch (Throwable e) {
            }
        }

        startRunner();

        runnerStarted.compareAndSet(false, true);
    }

    private void addRequest(MessageServerBytesMessage message) {
        // Until the constructor sets runnerStarted, incoming messages are discarded instead of
        // queued.
        if (runnerStarted.get()) {
            synchronized (requests) {
                requests.add(message);
                // 通知处理线程
                requests.notify();
            }
        }
    }

    /**
     * Builds an id from the current milliseconds, an underscore and the class-wide counter, so the
     * eighth call ends in _7. The lock keeps two threads from taking the same counter value.
     */
    private String getseq() {
        int seq;
        synchronized (SynchroClientImpl.class) {
            seq = count++;
        }
        return System.currentTimeMillis() + "_" + seq;
    }

    /**
     * Runs on a pool thread. It loads the Dispatch class named by dispatch_class on every call, or
     * uses DefaultDispatchImpl when that property is unset, and passes the body, header and
     * flowname header to it. A non-null result is sent back one-way with dual_reply_tag set to
     * true. If loading fails, the instance left in dispatch by an earlier call is used. Any
     * exception, including the one raised when no instance exists, is printed and no reply is
     * sent.
     */
    private void reply(byte[] body, Map header) throws IOException {

        if (logger.isInfoEnabled()) {
            logger.info("request is : " + new String(body));
        }

        byte[] result = null;
        try {
            String dispatchClass = Config.getInstance().getProperties()
                    .getProperty("dispatch_class");
            if (dispatchClass == null || dispatchClass.equals("")) {
                logger.error("attribute named [dispatch_class] is not right!");
                dispatch = new DefaultDispatchImpl();
            } else {
                try {
                    dispatch = (Dispatch) Class.forName(dispatchClass)
                            .newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(e);
                }
            }
            String bussinessServiceName = (String) header.get("flowname");
            result = dispatch.dispatch(body, header, bussinessServiceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {

            if (logger.isInfoEnabled()) {
                logger.info("the result is " + new String(result));
            }

            header.put("dual_reply_tag", "true");
            momClient.sendOneWay(result, header);
        }
    }

    public byte[] send(byte[] body, Map header) throws TimeoutController.TimeoutException,
            IllegalAppHeaderException {
        // Uses the timeout read from dual.time.out, 60000 milliseconds by default.
        return send(body, header, this.timeout);
    }

    /**
     * Sends through the given address and waits on a plain Object placeholder. It returns the
     * reply body, or logs and returns null when no byte[] arrived within the timeout. A timeout of
     * zero or less skips waiting, so the result depends only on whether the reply is already in.
     */
    public byte[] send(byte[] body, Map header, int timeout,
            Address dtectAddress) throws TimeoutController.TimeoutException,
            IllegalAppHeaderException {
        if (logger.isDebugEnabled()) {
            logger.debug("send appHeader = " + header);
        }

        logger.debug("the body is:" + new String(body));

        IllegalAppHeaderException.checkAppHeaders(header);
        Map jmsHeader = new HashMap();

        // Copies only String values whose keys do not start with dual_, so callers cannot set the
        // correlation headers added next.
        if (header != null) {
            Iterator iterator = header.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object objValue = header.get(key);
                if (objValue instanceof String) {
                    String value = (String) objValue;
                    if (!key.startsWith("dual_")) {
                        jmsHeader.put(key, value);
                    }
                }
            }
        }

        jmsHeader.put("dual_reply_tag", "false");

        String seq = getseq();
        jmsHeader.put("dual_seq", seq);
        // The sequence id serves as both correlation key and message id; the listener matches
        // replies by dual_seq.
        jmsHeader.put("JMSMessageID", seq);

        Object obj = new Object();
        match.put(seq, obj);

        // A send failure is only printed; the method still waits and ends in the timeout path.
        try {
            momClient.sendOneWay(body, jmsHeader, dtectAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Object msg = null;
        synchronized (obj) {
            // Re-reading inside the lock catches a reply that arrived after registration; obj is
            // then the byte[], and no wait happens.
            obj = match.get(seq);
            if (!(obj instanceof byte[])) {
                if (timeout > 0) {
                    try {
                        obj.wait(timeout);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Removing the entry makes any later reply for this id take the listener's no-waiter
        // branch.
        msg = match.remove(seq);
        if (msg instanceof byte[]) {
            return (byte[]) msg;
        } else {
            logger.error("time out!");
            return null;
        }
    }

    /**
     * Same flow as the address overload, but the client picks the address. The placeholder is a
     * zero-length byte[], so an empty entry means no reply yet, and a reply whose body is empty
     * also ends as null.
     */
    public byte[] send(byte[] body, Map appheader, int timeout)
            throws TimeoutController.TimeoutException, IllegalAppHeaderException {
        if (logger.isDebugEnabled()) {
            logger.debug("send appHeader = " + appheader);
        }

        logger.debug("the body is:" + new String(body));

        IllegalAppHeaderException.checkAppHeaders(appheader);
        Map jmsHeader = new HashMap();

        if (appheader != null) {
            Iterator iterator = appheader.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object objValue = appheader.get(key);
                if (objValue instanceof String) {
                    String value = (String) objValue;
                    if (!key.startsWith("dual_")) {
                        jmsHeader.put(key, value);
                    }
                }
            }
        }

        jmsHeader.put("dual_reply_tag", "false");

        String seq = getseq();

        jmsHeader.put("dual_seq", seq);
        jmsHeader.put("JMSMessageID", seq);

        Object obj = new byte[0];
        match.put(seq, obj);

        try {
            momClient.sendOneWay(body, jmsHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Copies currentaddress back into the caller's map when jmsHeader holds one after sending.
        Object currentAddress = jmsHeader.get("currentaddress");
        if (currentAddress != null) {
            appheader.put("currentaddress", currentAddress);
        }

        Object requestObj = match.get(seq);
        if (requestObj instanceof byte[]) {
            byte[] resBody = (byte[]) requestObj;
            if (resBody.length == 0) {
                synchronized (obj) {
                    // re-check under the lock so a reply that arrived in the
                    // meantime is not waited for again
                    if (((byte[]) match.get(seq)).length == 0) {
                        try {
                            obj.wait(timeout);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Both a missing reply and a zero-length one fall through to the timeout log and null.
            resBody = (byte[]) match.remove(seq);
            if (resBody.length > 0) {
                return resBody;
            }
        }

        logger.error("time out!");
        return null;
    }

    /**
     * 处理请求的线程
     * 
     */
    private void startRunner() {
        // Thirty worker threads, named pool-SynchroClientImpl0, pool-SynchroClientImpl1 and so on,
        // run reply calls in parallel.
        final Executor threadPool = Executors.newFixedThreadPool(30,
                new ThreadFactory() {
                    ThreadGroup tg = new ThreadGroup("pool-SynchroClientImpl");
                    int count = 0;

                    public Thread newThread(Runnable r) {
                        return new Thread(tg, r, "pool-SynchroClientImpl"
                                + count++);
                    }
                });
        // Single dispatcher thread. It holds the requests lock only to take the oldest message and
        // submit it, and wait releases the lock so addRequest can append.
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    synchronized (requests) {
                        try {
                            // Wait in a loop so a spurious wakeup or interrupt never reaches
                            // removeFirst with an empty list.
                            while (requests.size() == 0)
                                try {
                                    requests.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            final MessageServerBytesMessage msg = (MessageServerBytesMessage) requests
                                    .removeFirst();
                            // Header bytes are turned into a map on the worker thread; any failure
                            // there or in reply is logged and ends only that request.
                            threadPool.execute(new Runnable() {
                                public void run() {
                                    try {
                                        reply(
                                                msg.getAppBody(),
                                                FormatHeaderUtil
                                                        .getInstance()
                                                        .bytes2map(
                                                                msg
                                                                        .getAppHeader()));
                                    } catch (Throwable e) {
                                        logger.error(
                                                "execute service for request failed ",
                                                e);
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            logger.error(e);
                            break;
                        }
                    }

                }
            }
        }, "request queue processor").start();
    }
}
