/*
 * Loads and starts the lurker server once the application configuration is available. The server
 * class is chosen from the esb.lurker property, or LurkerServerImpl when that property is absent.
 * getInstance lazily creates a single shared LurkerConfig.
 */
package com.dc.esb.container.lurker;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.lurker.impl.LurkerServerImpl;
import com.renribex.impls.esb.ESBConfig;

public class LurkerConfig {

    private static LurkerConfig config = null;
    private ILurkerServer server = null;

	private final static MyLog log = MyLogHelper.getFactory().getLog(LurkerConfig.class);

    public static LurkerConfig getInstance() {
        if (config == null) {
            config = new LurkerConfig();
        }
        return config;
    }

    /**
     * @throws ConfigException 配置异常
     */
    public void loadFromLocal() throws ConfigException {
        // Only a value of exactly "true" skips loading. A missing property, or any other value,
        // loads and starts the server.
        if(!"true".equals(ESBConfig.getConfig().getProperty("esb.management"))){
	        String classname = ESBConfig.getConfig().getProperty("esb.lurker");
	        try {
	            if (classname != null) {
	                // The named class needs a no-argument constructor and must implement
	                // ILurkerServer. Each call to this method creates and starts a new server,
	                // replacing the field.
	                server = (ILurkerServer) Class.forName(classname).newInstance();
	                server.start();
	            } else {
	                if (log.isDebugEnabled()) {
	                    log.debug("Havenot find property 'esb.lurker'");
	                    log.debug(new StringBuilder().append("Use default lurker implementation: ").append(LurkerServerImpl.class).toString());
	                }
	                server = new LurkerServerImpl();
	                server.start();
	            }
	        } catch (ConfigException ce) {
	            throw ce;
	        } catch (Exception e) {
	            throw new ConfigException("Load lurker from local failed!", e);
	        }
        }
    }

}
