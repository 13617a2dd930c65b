/*
 * Forwards an admin request body and its headers to the remote SystemAdminService through the
 * ConsumerClient singleton and returns the reply bytes. Exceptions from the send are caught, and
 * the caller receives an error message as bytes instead.
 */
package com.dc.esb.monitor.view.dualAsyn.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * 通过 ConsumerClient 向 SystemAdminService 发起远程调用
 */
public class ControlDualAsynQueueInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(ControlDualAsynQueueInvoker.class);

    private ConsumerClient client;

    /**
     * The sleep time is read once when the invoker is created and is used only when the live value
     * is 0.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

        client = ConsumerClient.getInstance();
        // The live config value wins, and only 0 falls back to the value captured at construction.
        long time = ESBConfig.getConfig().getSleepTime();
        if (time == 0) {
            time = TIME;
        }
        try {
            return client.send("SystemAdminService", body, time, headers);
        } catch (Exception e) {
            // A send failure is logged and turned into this message, which is returned as UTF-8
            // bytes, so an error reply arrives as ordinary bytes rather than an exception.
            String errotStr = "保存节点参数信息失败：" + e;
            if (log.isErrorEnabled()) {
                log.error(errotStr, e);
            }
            try {
                return errotStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            return null;
        }

    }

}
