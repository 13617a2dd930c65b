/*
 * Registers the service/channel system configuration pushed by the monitoring console and signals
 * a waiting thread once it has been handled. autoRun unpacks the body into ServiceSystem entries,
 * registers them with ServiceSystemManager and ProtocolIdentifyUtil, and saves the raw bytes to
 * file. The static loaded flag and lock let other code wait until this load has happened.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.techservice.timer.TimerManager;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.cdpackunpack.ServiceSystemPackUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;

import java.util.List;
import java.util.Properties;

public class LoadServiceChannelSystemInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LoadServiceChannelSystemInvoker.class);
    TimerManager timerManager;
    private static Object lock = new Object();
    private static boolean loaded = false;
    private ProtocolIdentifyUtil protocolIdentifyUtil = ProtocolIdentifyUtil.getInstance();

    /**
     * Sets the inherited run options: always wait, retry enabled, and at most two retries.
     */
    public LoadServiceChannelSystemInvoker() {
        super.setAlwaysWait(true);
        super.setRetry(true);
        super.setMaxRetryCount(2);
    }

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {
        if (body != null) {
            log.debug("收到管理监控的ServiceChannelSystem的配置");
            try {
                NewConvertUtil util = new NewConvertUtil();
                CompositeData cd = util.unpack(body);
                List<ServiceSystem> sysList = new ServiceSystemPackUtil().unpack(cd);
                ServiceSystemManager manager = ServiceSystemManager.getInstance();
                manager.registerServiceSystem(sysList);
                protocolIdentifyUtil.add(sysList);
                // The raw message is saved only after registration succeeded; an exception in
                // unpacking or registering skips the save.
                manager.saveToFile(body);
            } catch (Exception e) {
                log.error(e, e);
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("管理监控端无响应");
            }
        }
        // Set and notified even when the body is null or processing failed, so a waiter is
        // released rather than left blocked. notify wakes only one thread waiting on lock.
        loaded = true;
        synchronized (lock) {
            lock.notify();
        }
        return null;
    }


    public static void setLoaded(boolean loaded) {
        LoadServiceChannelSystemInvoker.loaded = loaded;
    }

    public static Object getLock() {
        return lock;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
