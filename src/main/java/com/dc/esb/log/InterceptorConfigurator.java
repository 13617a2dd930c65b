/*
 * Keeps one process-wide log interceptor definition. getInstance creates the holder lazily under a
 * class lock. init unmarshals log-interceptor.xml from the log directory under the install root
 * with JAXB. getDefinition returns null until init has completed.
 */
package com.dc.esb.log;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.log.interceptor.model.LogInterceptorDefinition;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

import javax.xml.bind.JAXBContext;

public class InterceptorConfigurator {

    private static MyLog LOG = MyLogHelper.getFactory().getLog(InterceptorConfigurator.class);
    private static InterceptorConfigurator instance;
    private LogInterceptorDefinition definition;
    private static final String INTERCEPTOR_CONFIG = "log-interceptor.xml";

    private InterceptorConfigurator() {
    }

    public static InterceptorConfigurator getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null)
            synchronized (InterceptorConfigurator.class) {
                if (instance == null) {
                    instance = new InterceptorConfigurator();
                }
            }
        return instance;
    }

    /**
     * Each call re-reads the file and replaces the definition. A missing or invalid file surfaces
     * as an exception and keeps the previous definition.
     */
    public void init() throws Exception {
        LOG.info("The INTERCEPTOR-CONFIG initializing...");
        // 从xml文件读取配置信息
        JAXBContext context = JAXBContext.newInstance(LogInterceptorDefinition.class.getPackage().getName());

        String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "log";

        definition = (LogInterceptorDefinition) context.createUnmarshaller().unmarshal(new File(path, INTERCEPTOR_CONFIG));
        LOG.info("The INTERCEPTOR-CONFIG initialized.");
    }

    public LogInterceptorDefinition getDefinition() {
        return definition;
    }
}
