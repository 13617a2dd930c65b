/*
 * Runs a background health loop for the container. launch starts the shared health detector and
 * one polling thread, and stop halts the detector and lets the thread end. Each interval the
 * thread reads all statuses from the detector. When every status is false it stops the protocols
 * through ProtocolControlCenter, and it restarts them once one status recovers. isStarted makes
 * launch and stop take effect once per cycle, and detectThread marks the current polling thread.
 */
package com.dc.esb.container.health;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.ProtocolControlCenter;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IHealthDetect;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContainerSelfDetect {
    private static MyLog log = MyLogHelper.getFactory().getLog(ContainerSelfDetect.class);
    /**
     * Default poll interval in milliseconds, which is one minute. The
     * container.insulation.interval property overrides it.
     */
    private final static int DEFAULT_INTERVAL_TIME = 60000;
    private static AtomicBoolean isStarted = new AtomicBoolean();
    private static volatile Thread detectThread;
    /**
     * Shared with every DetectThread and set during launch before the thread starts.
     */
    private static int interval_time = DEFAULT_INTERVAL_TIME;
    private static final String CONTAINER_INSULATION_INTERVAL = "container.insulation.interval";
    private static IHealthDetect healthDetect = HealthDetectImpl.getInstance();

    public static void launch() {
        // Only the call that flips isStarted from false to true goes on, so repeated or concurrent
        // calls return without effect.
        if (isStarted.compareAndSet(false, true)) {
            healthDetect.start();
            String  interval_attr = ESBConfig.getConfig().getProperty(CONTAINER_INSULATION_INTERVAL);
            if (interval_attr != null && interval_attr.length() > 0) {
                try {
                    // A non-numeric value such as "abc" is ignored, and the current interval is
                    // kept.
                    interval_time = Integer.parseInt(interval_attr);
                } catch (Throwable e) {

                }
            }
            // The detect thread loops only while isStarted is true and it is the latest detect
            // thread, so stop or a later launch ends it after its current sleep.
            Thread thread = new Thread(new DetectThread(), "thread-SelfDetect");
            detectThread = thread;
            thread.start();
            if (log.isInfoEnabled()) {
                log.info("launch container detect self modul finish.");
            }
        }
    }

    public static void stop() {
        // Only clears the flag and stops the detector. Protocols that the detect thread stopped
        // are not restarted here.
        if (isStarted.compareAndSet(true, false)) {
	        healthDetect.stop();
            if (log.isInfoEnabled()) {
                log.info("stop container detect self modul finish.");
            }
        }
    }

    /**
     * Stops protocols when every detected status is false and restarts them once any status is
     * true again; beInsulated keeps each transition from repeating, and is shared so that a later
     * launch restarts protocols that an earlier detect thread stopped.
     */
    static class DetectThread implements Runnable {
        private static AtomicBoolean beInsulated = new AtomicBoolean();

        public void run() {
            while (isStarted.get() && Thread.currentThread() == detectThread) {
                boolean shouldBeInsulate = false;
                // Each value is read as a Boolean status flag, one per detected item.
                HashMap result = healthDetect.getAllStatus();
                Set<Map.Entry> entrySet = result.entrySet();
                boolean allFailed = true ;
                for (Map.Entry entry : entrySet) {
                    boolean singleLoopIsOk = (Boolean) entry.getValue();
                    if(singleLoopIsOk){
                        allFailed = false ;
                    }
                }
                // An empty status map never counts as all-failed, so with nothing detected the
                // protocols stay running or get restarted. For example, {a=false,b=false}
                // insulates, while {a=false,b=true} does not.
                if(entrySet.size()>0&&allFailed){
                    shouldBeInsulate=true;
                }
                if (!beInsulated.get() && shouldBeInsulate) {
                    try {
                        // beInsulated is set only after a successful stop. An IOException leaves
                        // it false, so the next pass tries again.
                        ProtocolControlCenter.stopProtocols();
                        beInsulated.set(true);
                        if (log.isInfoEnabled()) {
                            log.info("stop protocols finish.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (beInsulated.get() && !shouldBeInsulate) {
                    try {
                        // Likewise, the flag clears only after a successful restart, so a failed
                        // start is retried on the next pass.
                        ProtocolControlCenter.startProtocols();
                        beInsulated.set(false);
                        if (log.isInfoEnabled()) {
                            log.info("restart protocols finsih.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Sleeps between checks. An interrupt is printed, and the loop goes back to
                    // its conditions.
                    Thread.sleep(interval_time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
