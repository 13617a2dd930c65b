/*
 * Tracks the health of out-queue addresses by running one QueueAddressDetect per address, kept in
 * a table keyed by address. start sets a flag and spawns a thread that creates detectors for every
 * configured address. startDetectOnAddress and stopDetectOnAddress add or remove single detectors,
 * and stop halts and clears all of them. isValid consults a detector only while the service is
 * started; an address with no detector, or any address while stopped, is reported valid.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.esb.dualasyn.interfaces.momclient.IHealthDetect;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Health detector that starts a detector for each configured out-queue
 * address and reports whether the addresses are valid.
 * 
 * 
 */
public class HealthDetectImpl implements IHealthDetect {
    private static volatile IHealthDetect detect;
    private static MyLog log = MyLogHelper.getFactory().getLog(HealthDetectImpl.class);

    public static IHealthDetect getInstance() {
        if (detect == null) {
            synchronized (HealthDetectImpl.class) {
                if (detect == null) {
                    detect = new HealthDetectImpl();
                }
            }
        }
        return detect;
    }

    /**
     * A table which keeps the running detector for each address
     */
    private Hashtable<Address, QueueAddressDetect> detects = new Hashtable<Address, QueueAddressDetect>();

    /**
     * Gates isValid, and its compareAndSet makes repeated start or stop calls no-ops.
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    private HealthDetectImpl() {
    }

    /**
     * Builds an entry for each configured out-queue address. If reading the configuration fails,
     * the error is printed and an empty map is returned.
     */
    public HashMap<Address, Boolean> getAllStatus() {
        HashMap<Address, Boolean> status = new HashMap<Address, Boolean>();
        try {
            Vector<Address> composites = Config.getInstance().getOutQueueAddress();
            for (Address composite : composites) {
                status.put(composite, isValid(composite));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (HashMap) status.clone();
    }

    /**
     * Example: after stop(), every address returns true because the flag short-circuits the
     * lookup. While started, only a present detector reporting invalid yields false.
     */
    public boolean isValid(Address qAddress) {
        if (isStarted.get()) {
            QueueAddressDetect singleLoopDetect = detects.get(qAddress);
            if (singleLoopDetect != null) {
                if (!singleLoopDetect.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void start() {
        if (isStarted.compareAndSet(false, true)) {
            // Detectors are created on a separate thread so that start returns immediately. Until
            // that thread fills the table, isValid reports every address as valid. Addresses that
            // already have a detector are skipped.
            Thread detectThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        IConfig instance = Config.getInstance();
                        Vector<Address> qAddress = instance.getOutQueueAddress();

                        for (int i = 0; i < qAddress.size(); i++) {
                            Address composite = qAddress.get(i);
                            if (!detects.containsKey(composite)) {
                                QueueAddressDetect singDetect = new QueueAddressDetect(composite);
                                singDetect.start();
                                detects.put(composite, singDetect);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "thread-queue health detect thread");
            detectThread.start();
            if (log.isInfoEnabled()) {
                log.info("start queue health detect finished...");
            }
        }
    }

    /**
     * Works whether or not start has been called, but isValid ignores the detector while the flag
     * is false.
     */
    public void startDetectOnAddress(Address outbox) {
        if (!detects.containsKey(outbox)) {
            QueueAddressDetect singDetect = new QueueAddressDetect(outbox);
            singDetect.start();
            detects.put(outbox, singDetect);
            if (log.isInfoEnabled()) {
                log.info("start detect on address [" + outbox + "] finish.");
            }
        }
    }

    public void stopDetectOnAddress(Address outbox) {
        if (detects.containsKey(outbox)) {
            QueueAddressDetect singDetect = detects.get(outbox);
            singDetect.stop();
            detects.remove(outbox);
            if (log.isInfoEnabled()) {
                log.info("stop detect on address [" + outbox + "] finish.");
            }
        }
    }

    /**
     * Stops every detector and empties the table only on a started-to-stopped transition. The log
     * line is written in every case.
     */
    public void stop() {
        if (isStarted.compareAndSet(true, false)) {
            Enumeration<QueueAddressDetect> values = detects.elements();
            while (values.hasMoreElements()) {
                QueueAddressDetect detect = values.nextElement();
                detect.stop();
            }
            detects.clear();
        }
        if (log.isInfoEnabled()) {
            log.info("stop queue health detect finished...");
        }
    }
}
