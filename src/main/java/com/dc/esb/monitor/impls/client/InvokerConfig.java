/*
 * Under a lock on the instance, checks that conf/invokers.xml below the install root exists, is a
 * regular file and is writable, and logs an error when any check fails.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

public class InvokerConfig {
    private static final MyLog log = MyLogHelper.getFactory().getLog(InvokerConfig.class);

    public InvokerConfig() {
    }

    public synchronized void save() {
        String installRoot = ESBConfig.getConfig().getInstallRoot();
        File file = new File(installRoot + File.separator + "conf",
                "invokers.xml");
        if (!file.exists() || !file.isFile() || !file.canWrite()) {
            if (log.isErrorEnabled()) {
                log.error("");
            }
        }

    }
}
