/*
 * Sends messages to configured out-queues, choosing a sender resource in rotation, and runs
 * listeners on configured in-queues. The lazily created single instance reads "batch.count" and
 * builds one MomSenderResource per out-queue address when it is constructed. Each resource is kept
 * both in an ordered Vector, used for rotation, and in a map keyed by address, used for direct
 * lookup; addOutbox and deleteOutbox update both. startListener starts MomListener sessions on
 * each in-queue, and addInbox and deleteInbox change them afterwards. Each send builds a
 * DCMessageImpl from the header map, borrows a Sender from the chosen resource and releases it in
 * a finally block.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.esb.dualasyn.interfaces.momclient.IAsynchronousClient;
import com.dc.esb.dualasyn.interfaces.momclient.QueueController;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.impl.command.DCMessageImpl;
import com.dc.messageserver.core.impl.command.IlleageMessageHeaderException;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements the interface IAsynchronousClient, and uses the
 * MessageClient API to send messages to the out-queues in round-robin order
 * and to listen on the in-queues.
 * 
 * 
 */
public class AsynchronousMOMClient implements IAsynchronousClient {
    /**
     * Static and shared by every caller, so concurrent sends interleave through one rotation.
     * getAndIncrement wraps to negative values after Integer.MAX_VALUE, which is why
     * getMomSenderResource masks the sign bit before taking the modulo.
     */
    private static AtomicInteger currentPosition = new AtomicInteger();
    protected IConfig conf;

    private int batchCount = 1;

    private static MyLog log = MyLogHelper.getFactory().getLog(AsynchronousMOMClient.class);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed client.
     * If the constructor throws, instance stays null and the next getInstance call tries again.
     */
    private static volatile IAsynchronousClient instance;

    public static IAsynchronousClient getInstance() throws IOException,
            ServerException, URISyntaxException,
            com.dc.esb.dualasyn.interfaces.exception.ServerException {
        if (instance == null) {
            synchronized (AsynchronousMOMClient.class) {
                if (instance == null) {
                    instance = new AsynchronousMOMClient();
                }
            }
        }
        return instance;
    }

    protected List<MomListener> listeners = new ArrayList<MomListener>();

    private AtomicBoolean listenerStarted = new AtomicBoolean(false);

    /**
     * Holds the same resources as senders, kept in insertion order so that a numeric index can
     * pick the next one in rotation.
     */
    protected Vector<MomSenderResource> senderPools = new Vector<MomSenderResource>();

    private ConcurrentHashMap<Address, MomSenderResource> senders = new ConcurrentHashMap<Address, MomSenderResource>();

    private AsynchronousMOMClient() throws IOException, ServerException,
            URISyntaxException,
            com.dc.esb.dualasyn.interfaces.exception.ServerException {
        if (log.isDebugEnabled()) {
            log.debug("begin to instance MOM Client.");
        }
        conf = Config.getInstance();
        // Any value that fails to parse leaves batchCount at 1. For example, " 5" passes the
        // trimmed length check, but parseInt receives the untrimmed text, throws, and the value
        // stays 1.
        String batchCountDesc = (String) conf.getProperties().get("batch.count");
        if (batchCountDesc != null && batchCountDesc.trim().length() > 0) {
            try {
                batchCount = Integer.parseInt(batchCountDesc);
            } catch (Throwable t) {
                // do nothing
            }
        }
        // A failure to initialise any out-queue propagates out of the constructor, so no instance
        // is published.
        initSenderPools();
        if (log.isDebugEnabled()) {
            log.debug("instance MOM Client finished.");
        }
    }

    /**
     * Starts count sessions per in-queue address unless the address sets its own sessionCount. The
     * override reassigns count itself, so it carries over to later addresses: with A (sessionCount
     * 3) followed by B (sessionCount 0), B also gets 3 sessions rather than the caller's default.
     */
    private void initListeners(ReceiverListener inlistener,
            ReceiverListener outlistener, int count) throws IOException,
            ServerException {
        Vector inQueueNames = conf.getInQueueNames();
        Enumeration en = inQueueNames.elements();
        while (en.hasMoreElements()) {
            Address qAddress = (Address) en.nextElement();
            int sessionCount = qAddress.getSessionCount();
            if(sessionCount>0){
                count =sessionCount;
            }
            for (int j = 0; j < count; j++) {
                try {
                    MomListener recListener = null;
                    // Location-dependent queues receive only messages whose dual_distinct_to
                    // header equals this node's configured location, which is the header that
                    // extracted stamps on outgoing messages.
                    if (qAddress.isLocationDepended()) {
                        String location = ESBConfig.getConfig().getProperty(
                                "com.renribex.esb.client.location");
                        String selector = "dual_distinct_to='" + location + "'";
                        if (log.isDebugEnabled()) {
                            log.debug("value of [messageSelector] is :"
                                    + selector);
                        }
                        recListener = new MomListener(qAddress, inlistener,
                                selector);
                    } else {
                        recListener = new MomListener(qAddress, inlistener);
                    }
                    recListener.setSequence(j);
                    // MomListener.start retries until its receiver is ready, so this call can
                    // block for as long as the broker or queue is unavailable.
                    recListener.start();
                    if(log.isInfoEnabled()){
                        log.info("start listener on address "+qAddress+" with sequence "+j+" finish.");
                    }
                    listeners.add(recListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            }
        }
    }

    private void initSenderPools()
            throws com.dc.esb.dualasyn.interfaces.exception.ServerException,
            IOException, ServerException {
        Vector outQueueNames = conf.getOutQueueAddress();
        Enumeration en = outQueueNames.elements();
        while (en.hasMoreElements()) {
            Address address = (Address) en.nextElement();
            MomSenderResource senderResource = new MomSenderResource();
            senderResource.init(address);
            this.senderPools.add(senderResource);
            this.senders.put(address, senderResource);
        }
    }

    /**
     * Mutates appHeader: it adds timestamp and dual_distinct_to before serialising, and
     * currentaddress afterwards. The map must therefore be writable and non-null. If no resource
     * is usable, the method logs and returns without sending.
     */
    public void sendOneWay(byte[] body, Map appHeader) throws IOException {
        DCMessageImpl message = extracted(body, appHeader);
        MomSenderResource senderPoolObj = getMomSenderResource();
        if (senderPoolObj == null) {
            log
                    .error("all of the addresses out is invalid!,can not send message to IN container!");
            return;
        }
        // Checked again because the connection can become invalid between selection and use; in
        // that case the caller gets an IOException instead of a send attempt.
        checkBlock(senderPoolObj);
        Sender sender = senderPoolObj.getSender();
        try {
            sender.send(message);
            if (log.isInfoEnabled()) {
                log.info("send message " + message.getAppBody() + " finished.");
            }
        } finally {
            senderPoolObj.releaseSender(sender);
            Address address = senderPoolObj.getAddress();
            // Written after the header has already been serialised, so it does not travel with the
            // message. It only tells the caller which address was used, and it is recorded even
            // when send throws.
            appHeader.put("currentaddress", address);
        }
    }

    private void checkBlock(MomSenderResource senderPoolObj) throws IOException {
        if (senderPoolObj.isBlock()) {
            String errorMsg = "SenderResource named " + senderPoolObj
            + " is blocking,return right now!";
            log.error(errorMsg);
            throw new IOException(errorMsg);
        }
    }

    /**
     * The caller's dual_distinct_to wins when it is non-blank; otherwise the configured location
     * is written into the map. The whole map then becomes the message header bytes, and
     * header-format errors are rethrown as IOException.
     */
    private DCMessageImpl extracted(byte[] body, Map appHeader)
            throws IOException {
        appHeader.put("timestamp", String.valueOf(System.currentTimeMillis()));
        String location = ESBConfig.getConfig().getProperty(
                "com.renribex.esb.client.location");
        Object object = appHeader.get("dual_distinct_to");
        if (object != null && ((String) object).trim().length() > 0) {
            location = (String) object;
        } else {
            appHeader.put("dual_distinct_to", location);
        }
        if (log.isDebugEnabled()) {
            log.debug("Attribute [dual_distinct_to] : value ["
                    + location + "]");
        }
        FormatHeaderUtil util = FormatHeaderUtil.getInstance();
        byte[] header = util.map2bytes(appHeader);
        DCMessageImpl message = null;
        try {
            message = new DCMessageImpl(header, body);
        } catch (IlleageMessageHeaderException e) {
            throw new IOException(e.getMessage());
        }
        return message;
    }

    /**
     * Tries at most senderPools.size() positions. With an empty pool, or when every resource is
     * blocked or isolated, this returns null. For example, with 3
     * resources and counter 7, the indices tried are 1, 2 and 0.
     */
    private MomSenderResource getMomSenderResource() {
        MomSenderResource senderPoolObj = null;
        int index = 0;
        int times = 0;
        // Every attempt advances the shared counter, including attempts that land on invalid
        // resources, so skipped entries also shift the rotation for other callers.
        while (!isvalid(senderPoolObj)) {
            times++;
            if (times <= senderPools.size()) {
                // Example: after overflow the counter reads Integer.MIN_VALUE, and masking gives
                // 0, so the index stays within 0 to size-1.
                index = (currentPosition.getAndIncrement() & Integer.MAX_VALUE) % senderPools.size();
                senderPoolObj = senderPools.get(index);
            } else {
                break;
            }
        }
        return isvalid(senderPoolObj) ? senderPoolObj : null;
    }

    /**
     * A resource is usable only when its connection is valid and the QueueController does not
     * report its address as isolated.
     */
    private boolean isvalid(MomSenderResource senderResource) {
        if (senderResource == null) {
            return false;
        }
        QueueController controller = QueueControllerImpl.getInstance();
        Address address = senderResource.getAddress();
        boolean b = !senderResource.isBlock() && !controller.isolated(address);
        if (log.isInfoEnabled()&&!b) {
            log.warn("address " + address + " is invalid.");
        }
        return b;
    }

    public void setConfig(IConfig conf) {
        this.conf = conf;
    }

    /**
     * Only inlistener is attached to the new listeners. The flag is set only after every listener
     * has started, so a failure inside initListeners lets a later call try again. Each in-queue
     * defaults to 5 sessions.
     */
    public void startListener(ReceiverListener inlistener,
            ReceiverListener outlistener) throws IOException, ServerException {
        if (listenerStarted.get()) {
            throw new IOException("Listener has already been started.");
        }
        initListeners(inlistener, outlistener, 5);
        listenerStarted.set(true);
    }

    /**
     * Closes senders first, then listeners. Neither collection is cleared.
     */
    public void close() {
        for (int i = 0; i < senderPools.size(); i++) {
            MomSenderResource senderResource = senderPools.get(i);
            senderResource.close();
        }
        for (MomListener listener : listeners) {
            listener.close();
        }
    }

    /**
     * Looks the address up directly, with no rotation and no isolation check; only a blocked
     * connection is rejected. Unlike the other overload, it does not record currentaddress. An
     * unknown address is logged and ignored.
     */
    public void sendOneWay(byte[] detectMsg, Map appHeader,
            Address dtecteAddress) throws IOException {
        DCMessageImpl message = extracted(detectMsg, appHeader);
        MomSenderResource senderPoolObj = senders.get(dtecteAddress);
        if (senderPoolObj == null) {
            log
                    .error("the addresses "
                            + dtecteAddress
                            + " is invalid!,can not send detect message to IN container!");
            return;
        }

        checkBlock(senderPoolObj);
        Sender sender = senderPoolObj.getSender();
        try {
            sender.send(message);
            if (log.isInfoEnabled()) {
                log.info("send message " + message.getAppBody() + " finished.");
            }
        } finally {
            senderPoolObj.releaseSender(sender);
            senderPoolObj.getAddress();
        }
    }

    /**
     * An address that is already registered is ignored. If init fails, the IOException propagates
     * before either collection is changed; on success the new resource joins the rotation at once.
     */
    public void addOutbox(Address address) throws IOException {
        if (log.isInfoEnabled()) {
            log.info("begin to add outbox [" + address + "]");
        }
        if (senders.containsKey(address)) {
            log.info("outbox [" + address + " already exist!");
            return;
        }
        MomSenderResource senderResource = new MomSenderResource();
        senderResource.init(address);
        this.senderPools.add(senderResource);
        this.senders.put(address, senderResource);
        if (log.isInfoEnabled()) {
            log.info("add outbox [" + address + "] successfully.");
        }
    }

    /**
     * The resource is taken out of both collections before it is closed, so rotation stops
     * offering it before its connection goes down.
     */
    public void deleteOutbox(Address address) {
        if (senders.containsKey(address)) {
            if (log.isInfoEnabled()) {
                log.info("begin to remove outbox [" + address + "]");
            }
            MomSenderResource senderResource = senders.remove(address);
            senderPools.remove(senderResource);
            senderResource.close();
            if (log.isInfoEnabled()) {
                log.info("remove outbox [" + address + "] successfully!");
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("There is no outbox as [" + address + "]");
            }
        }
    }

    /**
     * Does nothing if any listener already serves the address. Sessions come only from
     * address.getSessionCount(), so a count of 0 starts none, and no selector is applied. A failed
     * session is printed and the loop continues with the next one.
     */
    public void addInbox(Address address, ReceiverListener listener) {
        for (MomListener mlistener : listeners) {
            if (mlistener.getAddress().equals(address)) {
                if (log.isInfoEnabled()) {
                    log.info("inbox as [" + address + "] already exist!");
                }
                return;
            }
        }
        int sessionCount = address.getSessionCount();
        for (int j = 0; j < sessionCount; j++) {
            try {
                MomListener recListener = new MomListener(address,listener);
                recListener.setSequence(j);
                recListener.start();
                if(log.isInfoEnabled()){
                    log.info("start listener on address "+address+" with sequence "+j+" finish.");
                }
                listeners.add(recListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matching listeners are collected first and removed in a second pass, so the list is never
     * modified while it is being iterated.
     */
    public void deleteInbox(Address address) {
        List<MomListener> m = new LinkedList<MomListener>();
        for (MomListener mlistener : listeners) {
            if (mlistener.getAddress().equals(address)) {
                m.add(mlistener);
            }
        }
        for (MomListener mlistener : m) {
            if (listeners.contains(mlistener)) {
                listeners.remove(mlistener);
                mlistener.close();
                if(log.isInfoEnabled()){
                    log.info("delete inbox ["+address +"] finish.");
                }
            }
        }
    }
}
