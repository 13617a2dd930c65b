/*
 * Chooses and caches the process-wide ISecurityConfig implementation. getInstance reads a class
 * name from the impl key of conf/securityconfig.properties under the install root. It falls back
 * to DEFAULT_CONFIG_IMPL when the file, the key or the read is missing, creates the class
 * reflectively with its no-argument constructor and keeps it in a static field. The two getters
 * forward to that cached object, so they need getInstance to have succeeded first.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.security.IKeyManager;
import com.renribex.interfaces.esb.security.ISecurityConfig;
import com.renribex.interfaces.esb.security.ISecurityHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SecurityConfig implements ISecurityConfig {
    
    private static ISecurityConfig instance;
    
    private static final MyLog LOGGER = MyLogHelper.getFactory().getLog(SecurityConfig.class);
    
    public static final String DEFAULT_CONFIG_IMPL = "com.renribex.impls.esb.router.FWSecurityConfig";
    
    private static final String SEC_IMPL = "impl";
    
    public static final ISecurityConfig getInstance() {
        if (instance == null) {
            String clazz = null;
            try {
                clazz = loadFromConfig();
            } catch (Throwable th) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Initialization ISecurityConfig Error:", th);
            }
            // A failed read or an absent key leaves clazz null; read errors were only logged at
            // debug level.
            if (clazz == null)
                clazz = DEFAULT_CONFIG_IMPL;
            
            try {
                // If loading or creating the class fails, the error is logged, instance stays
                // null, this call returns null and the next call tries again.
                instance = (ISecurityConfig) Class.forName(clazz).newInstance();
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled())
                    LOGGER.error("Initialization ISecurityConfig Error:", e);
            }
        }
        return instance;
    }
    
    private static String loadFromConfig() {
        String instroot = ESBConfig.getConfig().getInstallRoot();
        InputStream is = null;
        try {
            is = new FileInputStream(new File(instroot + File.separator + "conf", "securityconfig.properties"));
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                // Returns null when the key is absent, which selects the default.
                return prop.getProperty(SEC_IMPL);
            }
            return null;
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Load ISecurityConfig Failed:use Default!", e);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }
        return null;
    }
    
    public IKeyManager getKeyManager() {
        return instance.getKeyManager();
    }
    
    public ISecurityHandler getSecurityHandler() {
        return instance.getSecurityHandler();
    }
    
}
