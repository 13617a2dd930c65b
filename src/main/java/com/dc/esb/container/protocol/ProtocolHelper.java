/*
 * Looks up the executor a connector should run on: the pool is named by the threadpool advanced
 * parameter of its config and resolved through ThreadPoolConfig.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.adaptor.resource.ThreadPoolConfig;
import com.dc.esb.container.adaptor.resource.ThreadPoolProxy;
import com.dc.esb.container.core.protocol.AdvancedProtocolConfig;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.Executor;

public class ProtocolHelper {

    /**
     * 线程池参数
     */
    public static final String THREADPOOL = "threadpool";

    private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolHelper.class);

    /**
     * 获取Connector的指定线程池
     * 
     * @param connector
     * @return
     */
    public static Executor getThreadPool(IConnector connector) {
        ProtocolConfig conf;
        // Returns null when the connector or its config is missing, when the config is not an
        // AdvancedProtocolConfig, or when no pool is registered under that name; the last two
        // cases log at info level.
        if (connector != null && (conf = connector.getConfig()) != null) {
            if (conf instanceof AdvancedProtocolConfig) {
                String threadpool = ((AdvancedProtocolConfig) conf).getAdvancedParam(THREADPOOL);
                ThreadPoolProxy threadPool2 = 
                    ThreadPoolConfig.getInstance().getThreadPool(threadpool);
                if (threadPool2 != null)
                    return threadPool2.getThreadPool();
            }
            log.info("Connector with id " + connector.getConfig().getID()
                + " has no advancedParam named " + THREADPOOL);
        }
        return null;
    }

}
