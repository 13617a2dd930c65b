/*
 * Routes a parameter-monitoring admin command to a handler class chosen by monitor type. The
 * type-to-configuration map is read from ParamConfig once, when the invoker is built. Each invoke
 * looks up the type, loads the configured processor_class by reflection, creates a fresh
 * IParamProcess and hands it the raw content.
 */
package com.dc.esb.container.parametermonitor.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.parametermonitor.ParamConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.HashMap;
import java.util.Properties;

/**
 * Description: 参数采样相关命令执行类
 */
public class ParamProcessorInvoker implements ICompInvoker {
    private static MyLog log = MyLogHelper.getFactory().getLog(ParamProcessorInvoker.class);
    /**
     * Keyed by monitor type; each Properties value is expected to carry processor_class.
     */
    private HashMap<String, Properties> allProcessor;

    public ParamProcessorInvoker() {
        allProcessor = ParamConfig.getInsance().getAllConifgInfo();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public byte[] invoke(byte[] content, Properties parmeters) throws AdminServiceException {
        String monitorType = (String) parmeters.get("MXSD_MONITOR_PARAM_TYPE");
        Properties properties = allProcessor.get(monitorType);
        if (null == properties) {
            log.error("monitorType is null! [" + monitorType + "]");
            // For an unknown type nothing is processed; this path and the normal one both answer
            // null.
            return null;
        }
        String classStr = properties.getProperty("processor_class");

        IParamProcess process = initProcessor(classStr);

        if (null == process) {
            log.error("process is null!");
        } else {
            process.process(content);
        }
        // The processor's boolean result is not passed back, so callers get null either way.
        return null;
    }



    /**
     * Needs a public no-argument constructor. A null class name, a load failure or a class that is
     * not an IParamProcess all end in the catch and return null.
     */
    private IParamProcess initProcessor(String className) {
        IParamProcess processor;
        try {
            getClass().forName(className.trim());
            Class<?> clazz = Class.forName(className.trim());
            processor = (IParamProcess) (clazz.newInstance());
            return processor;
        } catch (Throwable e) {
            if (log.isWarnEnabled()) {
                log.warn("无法加载[" + className + "]->" + e.getMessage(), e);
            }
        }
        return null;
    }
}
