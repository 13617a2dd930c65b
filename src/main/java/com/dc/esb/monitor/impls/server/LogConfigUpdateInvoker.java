/*
 * Relays a log configuration update to every node of the current loop list through
 * ClusterNotifyClient, marking the headers as an admin message and returning the reply from send.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class LogConfigUpdateInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(LogConfigUpdateInvoker.class);
    /**
     * Last argument to send: 20,000 unless the configured sleep time is non-zero; once replaced,
     * it keeps that value even if the config later returns 0.
     */
    private long TIME = 20000;

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        long time = ESBConfig.getConfig().getSleepTime();
        if (time != 0) {
            TIME = time;
        }
        headers.setProperty(
                "MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        try {
            return ClusterNotifyClient
                    .instance().send(ESBNodeHelper.getCurrentLoopNameList(),
                            body, headers, TIME);
        } catch (Exception e) {
            // Any failure is logged only at debug level and answered with null.
            log.debug("LogConfigUpdateInvoker commiunicate error", e);
            return null;
        }
    }
}
