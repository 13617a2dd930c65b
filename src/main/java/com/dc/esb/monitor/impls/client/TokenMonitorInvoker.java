/*
 * Forwards a token-monitor request body unchanged to SystemAdminService through the shared
 * ConsumerClient and returns that service's reply bytes.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class TokenMonitorInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(TokenMonitorInvoker.class);

    private long TIME = 20000;

    @Override
    public byte[] invoke(byte[] body, Properties envrionment) throws AdminServiceException {
        ConsumerClient client = ConsumerClient.getInstance();

        long time = ESBConfig.getConfig().getSleepTime();
        // A non-zero configured sleep time overwrites TIME, so it persists for later calls on this
        // instance. A value of zero keeps the current TIME, which starts at 20000.
        if (time != 0) {
            TIME = time;
        }

        try {
            return client.send("SystemAdminService", body, TIME, envrionment);
        } catch (Exception e) {
            log.error("token monitor update failed", e);
        }
        // A failed send is logged and answered with null rather than an exception.
        return null;
    }

}
