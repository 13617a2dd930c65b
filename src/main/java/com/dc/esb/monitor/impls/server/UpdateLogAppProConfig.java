/*
 * Sends a node-parameter configuration update for the log system to SystemAdminService via the
 * ConsumerClient singleton. It returns the service's reply bytes, or null once any exception has
 * been logged.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateLogAppProConfig implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateLogAppProConfig.class);
    private ConsumerClient client;
    /**
     * Read when the instance is built; used only if the sleep time read during invoke is zero.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    @Override
    public byte[] invoke(byte[] msg, Properties prop) {
        client = ConsumerClient.getInstance();
        long time = ESBConfig.getConfig().getSleepTime();
        if (time == 0)
            time = TIME;
        byte[] ret = null;
        try {
            ret = client.send("SystemAdminService", msg, time, prop);
        } catch (Exception e) {
            if (log.isErrorEnabled()) log.error("更新日志系统节点参数配置文件失败" + e, e);
            ret = null;
        }
        return ret;
    }
}
