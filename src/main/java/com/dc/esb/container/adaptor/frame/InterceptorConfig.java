/*
 * Holds the error, before and after interceptors of the adaptor frame as a singleton created on
 * first use. The constructor sets up the default interceptors and caches the frame from
 * AdaptorFactory. The setters load a named class, keep it and pass it to the frame at once.
 * loadFromLocal reads class names from ESBConfig and installs each one on the frame, falling back
 * to the held interceptor when a name is blank or its class fails to load.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

public class InterceptorConfig {

    private static final MyLog log = MyLogHelper.getFactory().getLog(InterceptorConfig.class);
    private static InterceptorConfig config = null;
    /**
     * This field is static but assigned in the constructor, so it is set only once getInstance has
     * created the instance; every setter and loadFromLocal use it.
     */
    private static IAdaptorFrame frame = null;
    private IInterceptor error = null;
    private IInterceptor before = null;
    private IInterceptor after = null;

    public static InterceptorConfig getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (config == null) {
            config = new InterceptorConfig();
        }
        return config;
    }

    private InterceptorConfig() {
        error = new DefaultErrorInterceptor();
        before = new DefaultBeforeInterceptor();
        after = new DefaultAfterInterceptor();

        frame = AdaptorFactory.getAdaptorFrame();
    }

    public void setErrorInterceptor(String className) throws ConfigException {
        try {
            // Any failure is wrapped in ConfigException: an unknown class, one without an
            // accessible no-argument constructor, or one that is not an IInterceptor. The field is
            // assigned before the frame call, so if that call throws, the field has already
            // changed. The other two setters behave the same way.
            Class clz = Class.forName(className);
            IInterceptor interceptor = (IInterceptor) clz.newInstance();
            this.error = interceptor;
            frame.setErrorInterceptor(this.error);
            if (log.isDebugEnabled()) {
                log.debug("Set Error Interceptor to Frame successfully...");
            }
        } catch (Exception e) {
            throw new ConfigException("Set Error Interceptor failed", e);
        }
    }

    public void setBeforeInterceptor(String className) throws ConfigException {
        try {
            Class clz = Class.forName(className);
            IInterceptor interceptor = (IInterceptor) clz.newInstance();
            this.before = interceptor;
            frame.setBeforeInterceptor(this.before);
            if (log.isDebugEnabled()) {
                log.debug("Set Before Interceptor to Frame successfully...");
            }
        } catch (Exception e) {
            throw new ConfigException("Set Before Interceptor failed", e);
        }
    }

    public void setAfterInterceptor(String className) throws ConfigException {
        try {
            Class clz = Class.forName(className);
            IInterceptor interceptor = (IInterceptor) clz.newInstance();
            this.after = interceptor;
            frame.setAfterInterceptor(this.after);
            if (log.isDebugEnabled()) {
                log.debug("Set After Interceptor to Frame successfully...");
            }
        } catch (Exception e) {
            throw new ConfigException("Set After Interceptor failed", e);
        }
    }

    /**
     * loadFromLocal passes a configured class to the frame without storing it here. After it runs,
     * this getter can still return the default while the frame uses another interceptor.
     */
    public IInterceptor getErrorInterceptor() {
        return this.error;
    }

    public IInterceptor getBeforeInterceptor() {
        return this.before;
    }

    public IInterceptor getAfterInterceptor() {
        return this.after;
    }

    /**
     * Load custom interceptor classes from ESBConfig, falling back to the defaults.
     */
    public void loadFromLocal() {
        String classname = "";
        IInterceptor ei = null;
        classname = ESBConfig.getConfig().getProperty("esb.container.error.interceptor");
        // "".equals(null) is false, so both a null and an empty name skip loading and keep the
        // held interceptor.
        if (!"".equals(classname) && classname != null) {
            ei = initializeInterceptor(classname);
        }
        // initializeInterceptor returns null on any load error, which also falls back here. For
        // example, a misspelt class name leaves the default error interceptor on the frame.
        ei = ei == null ? error : ei;
        frame.setErrorInterceptor(ei);
        if (log.isDebugEnabled()) {
            log.debug("Set Error Interceptor [" + ei.getClass().getName() + "] to Frame successfully...");
        }

        IInterceptor bi = null;
        classname = ESBConfig.getConfig().getProperty("esb.container.before.interceptor");
        if (!"".equals(classname) && classname != null) {
            bi = initializeInterceptor(classname);
        }
        bi = bi == null ? before : bi;
        frame.setBeforeInterceptor(bi);
        if (log.isDebugEnabled()) {
            log.debug("Set Before Interceptor [" + bi.getClass().getName() + "] to Frame successfully...");
        }

        IInterceptor ai = null;
        classname = ESBConfig.getConfig().getProperty("esb.container.after.interceptor");
        if (!"".equals(classname) && classname != null) {
            ai = initializeInterceptor(classname);
        }
        ai = ai == null ? after : ai;
        frame.setAfterInterceptor(ai);
        if (log.isDebugEnabled()) {
            log.debug("Set After Interceptor [" + ai.getClass().getName() + "] to Frame successfully...");
        }
    }

    private IInterceptor initializeInterceptor(String classname) {
        // Loads through this class's own class loader and needs an accessible no-argument
        // constructor. Every exception is logged without its cause and turned into null, so the
        // caller can fall back.
        ClassLoader cl = InterceptorConfig.class.getClassLoader();
        IInterceptor interceptor = null;
        try {
            Class clz = cl.loadClass(classname);
            interceptor = (IInterceptor) clz.newInstance();
        } catch (Exception e) {
            log.error("Initialize interceptor " + classname + " failed! ");
        }
        return interceptor;
    }
}
