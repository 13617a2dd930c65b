/*
 * Forwards an admin request body and headers through the ClusterNotifyClient singleton to the
 * loops named by ESBNodeHelper.getCurrentLoopNameList(). It returns the reply bytes, or null after
 * logging if the send throws.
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

public class UpdateInterfaceServiceRelation implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateInterfaceServiceRelation.class);
    /**
     * Fallback wait. Each nonzero configured sleep time overwrites it, so a later zero setting
     * reuses the last nonzero value, or 20000 if none was ever set.
     */
    private long TIME = 20000;

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        long time = ESBConfig.getConfig().getSleepTime();
        if (time != 0)
            TIME = time;

        // Example: config 5000 and then 0 gives waits of 5000 and 5000, while a config that stays
        // 0 gives 20000.
        if (time == 0) time = TIME;

        try {
            return ClusterNotifyClient.instance().send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, time);
        } catch (Exception e) {
            log.error("token monitor update failed", e);
            return null;
        }
    }
}
