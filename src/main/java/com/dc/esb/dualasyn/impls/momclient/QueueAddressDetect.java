/*
 * Runs a background health-check loop for one queue address. Each pass sends an empty probe
 * through SynchroClientImpl to that address and counts consecutive good and bad outcomes. When a
 * count reaches its limit, the shared QueueControllerImpl is asked to isolate or recover the
 * address. start launches the loop thread, stop clears the flag the loop polls, and isValid asks
 * the controller whether the address is isolated. Probe id and expected reply text are read from
 * Config at construction, while limits and sleep intervals are read from ClientConfig on every
 * pass, so they can change while running.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.esb.dualasyn.impls.config.ClientConfig;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.interfaces.exception.IllegalAppHeaderException;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.esb.dualasyn.interfaces.momclient.QueueController;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import org.apache.commons.httpclient.util.TimeoutController;

public class QueueAddressDetect {

    private static MyLog log = MyLogHelper.getFactory().getLog(
            QueueAddressDetect.class);
    /**
     * Sent as the detectid header of every probe.
     */
    private String detectID = "detectid";

    /**
     * whether this detection thread has been started
     */
    private AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * Consecutive failed probes per address; dealRight resets it to zero, so it counts only an
     * unbroken run of failures.
     */
    private Hashtable<Address, AtomicInteger> faults = new Hashtable<Address, AtomicInteger>();
    /**
     * Consecutive successful probes per address; dealError resets it to zero.
     */
    private Hashtable<Address, AtomicInteger> success = new Hashtable<Address, AtomicInteger>();
    /**
     * Reply text that marks a healthy address, compared case-insensitively with the reply decoded
     * as UTF-8.
     */
    private String right_result = "ok";
    /**
     * Only logged; any reply that does not match right_result is handled as an error, whatever its
     * text.
     */
    private String error_result = "error";
    private Address address;

    public QueueAddressDetect(Address address) {
        this.address = address;

        // If Config throws, the stack trace is printed and detectID keeps its field default. A
        // missing property instead makes it null, which is logged as an error but does not stop
        // construction.
        try {
            detectID = Config.getInstance().getProperties().getProperty(
                    "detectid");
        } catch (ServerException e1) {
            e1.printStackTrace();
        }

        if (detectID == null || detectID.trim().length() == 0) {
            log.error("attribute named [detectid] can not be null!");
        }

        if (log.isInfoEnabled()) {
            log.info("detectid is " + detectID);
        }

        try {
            // right_result keeps its default when its property is absent; error_result is replaced
            // by the config lookup even when the property is absent, so it may become null.
            right_result = Config.getInstance().getProperties().getProperty(
                    "detect.right.result", right_result);
            error_result = Config.getInstance().getProperties().getProperty(
                    "detect.error.result");
        } catch (ServerException e) {
        }
        if (log.isInfoEnabled()) {
            log.info("Configuration of detect result is error:[" + error_result
                    + "]; right :[" + right_result + "].");
        }
    }

    /**
     * Sends one probe and returns the raw reply bytes. It marks the headers with
     * MXSD_DETECTION_MSG, uses an empty body, and waits up to health_detect_timeout milliseconds
     * (60000 when unset or empty) for the reply from this detector's address. A non-numeric
     * timeout throws NumberFormatException, and a null reply from SynchroClientImpl becomes a
     * JMSException, so the loop counts both as failures.
     */
    private byte[] send(Map appHeaders) throws IOException,
            com.dc.messageserver.core.interfaces.ServerException,
            URISyntaxException,
            com.dc.esb.dualasyn.interfaces.exception.ServerException,
            NumberFormatException, TimeoutController.TimeoutException,
            IllegalAppHeaderException, JMSException {

        SynchroClientImpl client = SynchroClientImpl.getInstance();

        appHeaders.put("MXSD_DETECTION_MSG", "true");

        byte[] msg = new byte[0];

        String timeoutDesc = Config.getInstance().getProperties().getProperty(
                "health_detect_timeout");
        timeoutDesc = timeoutDesc == null || timeoutDesc.equals("") ? "60000"
                : timeoutDesc;

        byte[] res = client.send(msg, appHeaders, Integer
                .parseInt(timeoutDesc), address);
        if (res == null) {
            throw new JMSException("Time out error");
        }
        return res;
    }

    /**
     * The thread is launched only when compareAndSet finds the flag false, that is on the first
     * call or after stop; the debug line is logged on every call.
     */
    public void start() {
        if (isStarted.compareAndSet(false, true)) {
            new Thread(new Runnable() {

                // default number of consecutive faults before the address
                // is isolated
                private final static int FAULT_TIMES_LIMIT = 5;
                // Consecutive successes needed before an isolated address is recovered, unless
                // health_detect_success_times overrides it.
                private final static int SUCCESS_TIMES_LIMIT = 3;

                @Override
                public void run() {
                    QueueController instance;
                    // Each pass builds a fresh header map, so headers added by send do not carry
                    // over. Once stop clears the flag, the loop still finishes the pass in
                    // progress, including its sleep.
                    while (isStarted.get()) {
                        Map appHeaders = new HashMap();
                        appHeaders.put("detectid", detectID);

                        instance = QueueControllerImpl.getInstance();

                        try {
                            byte[] res = send(appHeaders);
                            if (new String(res, "utf-8")
                                    .equalsIgnoreCase(right_result)) {
                                dealRight(address, instance);
                                if (log.isInfoEnabled()) {
                                    log.info("the loop identified with "
                                            + address + " is right.");
                                }
                            } else {
                                if (log.isInfoEnabled()) {
                                    log.info("the loop identified with "
                                            + address + " is error.");
                                }
                                dealError(address, instance);
                            }
                        } catch (Exception e) {
                            dealError(address, instance);

                            if (log.isInfoEnabled()) {
                                log.info("communication with address "
                                        + address + " error.");
                            }
                        }
                    }
                }

                // Clears the address's fault run, increments its success run, and recovers the
                // address only when the run equals the limit exactly and the address is isolated.
                // With the default limit of 3, successes 1 and 2 do nothing, the third recovers an
                // isolated address, and later successes in the same run never call recovery. It
                // then sleeps health_detect_normal_interval milliseconds, 300 by default.
                private void dealRight(Address currentQueueAddress,
                        QueueController instance) throws IOException,
                        com.dc.messageserver.core.interfaces.ServerException,
                        URISyntaxException,
                        com.dc.esb.dualasyn.interfaces.exception.ServerException,
                        TimeoutController.TimeoutException, IllegalAppHeaderException,
                        JMSException {
                    faults.put(currentQueueAddress, new AtomicInteger(0));

                    AtomicInteger successTimes = success
                            .get(currentQueueAddress);
                    if (successTimes == null) {
                        successTimes = new AtomicInteger(0);
                        success.put(currentQueueAddress, successTimes);
                    }

                    if (successTimes.incrementAndGet() == getSuccessLimit()
                            && instance.isolated(currentQueueAddress)) {
                        instance.recovery(currentQueueAddress);
                    }

                    try {
                        Thread.sleep(getNormalInterval());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Clears the success run, increments the fault run, and isolates the address once
                // the run reaches the limit and the address is not already isolated. With the
                // default limit of 5, the fifth consecutive failure isolates it, and later
                // failures skip isolate because isolated returns true. It then sleeps
                // health_detect_invalid_interval milliseconds, 60000 by default.
                private void dealError(Address currentAddress,
                        QueueController instance) {

                    success.put(currentAddress, new AtomicInteger(0));
                    AtomicInteger faultTimes = faults.get(currentAddress);
                    if (faultTimes == null) {
                        faultTimes = new AtomicInteger(0);
                        faults.put(currentAddress, faultTimes);
                    }

                    if (faultTimes.incrementAndGet() >= getFaultLimit()
                            && !instance.isolated(currentAddress)) {
                        instance.isolate(currentAddress);
                    }

                    try {
                        Thread.sleep(getFaultInterval());
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                private int getFaultLimit() {
                    return getIntPropertyValue("health_detect_fault_times",
                            FAULT_TIMES_LIMIT);
                }

                private int getSuccessLimit() {
                    return getIntPropertyValue("health_detect_success_times",
                            SUCCESS_TIMES_LIMIT);
                }

                private int getFaultInterval() {
                    return getIntPropertyValue(
                            "health_detect_invalid_interval", 60000);
                }

                private int getNormalInterval() {
                    return getIntPropertyValue("health_detect_normal_interval",
                            300);
                }

                /**
                 * get property's value dynamically, which let the property of
                 * health check can be setted while service is running
                 */
                private int getIntPropertyValue(String property,
                        int defaultValue) {
                    // Falls back to defaultValue when the property is absent, empty or not a
                    // number, or when ClientConfig throws; the exception is only printed.
                    int intValue = defaultValue;
                    try {
                        String propertyValue = ClientConfig.getInstance()
                                .getProperties().getProperty(property);
                        if (propertyValue != null
                                && propertyValue.length() > 0) {
                            intValue = Integer.parseInt(propertyValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return intValue;
                }

            }).start();
        }
        if (log.isDebugEnabled()) {
            log.debug("health detect on queue address started...");
        }
    }

    public void stop() {
        // Only clears the flag; the running loop sees it at its next check, and a later start can
        // launch a new thread.
        isStarted.compareAndSet(true, false);
    }

    /**
     * Reads the controller shared by all detectors, so the answer reflects isolation by any
     * caller, not just this detector's loop.
     */
    public boolean isValid() {
        return !QueueControllerImpl.getInstance().isolated(address);
    }

}
