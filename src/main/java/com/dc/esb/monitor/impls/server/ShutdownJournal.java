/*
 * Sends the shutdown-journal body and headers to SystemAdminService through ConsumerClient and
 * returns the reply, or null after logging if sending throws.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 描述:关闭流水管理
 **/
public class ShutdownJournal implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ShutdownJournal.class);

    /**
     * Wait in milliseconds for the SystemAdminService reply.
     */
    private long TIME = 2000;

    @Override
    public byte[] invoke(byte[] body, java.util.Properties headers)  throws AdminServiceException {
        ConsumerClient client = ConsumerClient.getInstance();
        long time = ESBConfig.getConfig().getSleepTime();
        byte[] result =null;
        // Both outcomes leave TIME at 2000, so the configured sleep time never changes the wait.
        if (0 != time) { TIME = 2000; }
        try {
            result= client.send("SystemAdminService",body,TIME,headers);
        } catch (Exception e) {
            log.error("shutdown journal error",e);
        }

        return result;
    }

}
