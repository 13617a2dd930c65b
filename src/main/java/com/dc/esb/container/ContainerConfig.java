/*
 * Holds the container's directory paths and tuning settings in a single process-wide instance that
 * is built on first use. The first getInstance call runs init, which reads the install root from
 * the ESB configuration and prefixes each relative directory name with it. init then calls
 * refresh, which copies numeric sizes, the default encoding, on/off switches and the log category
 * out of the configuration properties, using the keys in ContainerConstants. Callers read the
 * results through plain getters. refresh can be called again later to reload the property-driven
 * values; it does not touch the paths.
 */
package com.dc.esb.container;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.Log4jCategory;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.File;

public class ContainerConfig {
	/**
	 * Source of every property read in refresh; init assigns it, so refresh must not run before
	 * init.
	 */
	IESBConfig config = null;
	/**
	 * Relative directory names that init rewrites to absolute paths under configRoot.
	 */
	private String adapterPath = "adapter";
	private String serviceMgtPath = "serviceMgt";
	private String routerPath = "router";
	private String webservicebuildPath = "webservicebuildpath";
	private String exceptionPath = "exception";
	/**
	 * Defaults used when the matching property is absent; refresh overwrites each one when a value
	 * is present.
	 */
	private int contextPoolSize = 200;
	private int threadSize = 200;
	private int stackSize = 10000;
	private int patrolSize = 60;
	private int timeout = 20000;
	private String defaultEncoding = "UTF-8";
	private boolean isPreLogOpen = false;
	private boolean isPostLogOpen = false;
	private boolean isFaultServiceOpen = false;
	/**
	 * Starts true, but refresh sets it to false whenever the metadata property is missing or not
	 * "true" in any letter case, so this initial value never survives construction.
	 */
	private boolean isMetadataOpen = true;
	private boolean isTokenOpen = false;
	private boolean isUseNIOOpen = false;
	private boolean isServicePeriodOpen = false;
	private boolean isUseSDOOpen = false;
	private boolean isUseAdaptorValidation = false;
	/**
	 * Stays NORMAL unless the category property names transaction or service, or setLog4jCatetory
	 * replaces it.
	 */
	private Log4jCategory log4jCatetory = Log4jCategory.NORMAL;
	private static MyLog log = MyLogHelper.getFactory().getLog(ContainerConfig.class);
    
    /**
     * Remains null after a failed construction, so the next getInstance call tries again.
     */
    private static ContainerConfig containerConfig;
    /**
     * Static, so once init sets it, any later instance reuses it rather than asking the
     * configuration again.
     */
    private static String configRoot;
    
    /**
     * The outer null test skips locking once the instance is built, and the inner test under the
     * class lock stops two threads from both constructing it. A failing constructor is only logged
     * at debug level, and this method then returns null.
     */
    public static ContainerConfig getInstance() {
    	
    	if(containerConfig == null) {
    		synchronized (ContainerConfig.class) {
    		   if(containerConfig == null) {
    			   try {
    			       containerConfig = new ContainerConfig();
    			   }
    			   catch(Exception e) {
        			   if(log.isDebugEnabled())
        				   log.debug("加载容器配置路径错误："+e);
        		   }
    		   }
			}
    	}
    	return containerConfig;
    }
    
	private ContainerConfig() throws Exception {
		init();
	}
	
	/**
	 * Needs the ESB configuration to report an install root; without one it throws before refresh
	 * runs.
	 */
	private void init() throws Exception {
		// 容器配置路径
		config = ESBConfig.getConfig();
		if(configRoot == null)
			configRoot = config.getInstallRoot();
		
		if(configRoot != null) {
            // For example, an install root of /opt/esb with a "/" separator turns adapter into
            // /opt/esb/adapter.
            adapterPath = configRoot + File.separator + adapterPath;
            serviceMgtPath = configRoot + File.separator + serviceMgtPath;
            routerPath = configRoot + File.separator + routerPath;
            webservicebuildPath = configRoot + File.separator + webservicebuildPath;
            exceptionPath = configRoot + File.separator + exceptionPath;
		}
		else {
			if(log.isDebugEnabled())
				log.debug("请设置容器配置路径");
			throw new Exception("容器配置路径没有配置");
		}
		// Runs last because it reads from the config assigned above.
		refresh();
	}

	public String getConfigRoot() {
		return configRoot;
	}
	
	public String getAdapterPath() {
		return adapterPath;
	}
	
	public String getWebServiceBuildpath() {
		return webservicebuildPath;
	}

	public String getServiceMgtPath() {
		return serviceMgtPath;
	}
	
	public String getRouterPath() {
		return routerPath;
	}
	
	public String getExceptionPath() {
		return exceptionPath;
	}

	public int getContextPoolSize() {
		return contextPoolSize;
	}

	public int getThreadSize() {
		return threadSize;
	}
	
	public int getStackSize() {
		return stackSize;
	}
	
	public int getPatrolSize() {
		return patrolSize;
	}

	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isPreLogOpen() {
		return isPreLogOpen;
	}

	public boolean isPostLogOpen() {
		return isPostLogOpen;
	}

	public boolean isFaultServiceOpen() {
		return isFaultServiceOpen;
	}

	public boolean isMetadataOpen() {
		return isMetadataOpen;
	}
	
	public boolean isTokenOpen() {
		return isTokenOpen;
	}
	
	public boolean isUseNIOOpen() {
		return isUseNIOOpen;
	}

	public boolean isServicePeriodOpen() {
		return isServicePeriodOpen;
	}

	public boolean isUseSDOOpen() {
		return isUseSDOOpen;
	}

	public boolean isUseAdaptorValidation() {
		return isUseAdaptorValidation;
	}

	public Log4jCategory getLog4jCatetory() {
		return log4jCatetory;
	}

	/**
	 * The value set here lasts only until a later refresh finds transaction or service in the
	 * properties.
	 */
	public void setLog4jCatetory(Log4jCategory log4jCatetory) {
		this.log4jCatetory = log4jCatetory;
	}
	
	/**
	 * Re-reads every property-backed setting from config. A numeric key that is absent keeps its
	 * current value, while a present but non-numeric one makes Integer.parseInt throw
	 * NumberFormatException, leaving the settings after it unread.
	 */
	public void refresh() {

		if (log.isDebugEnabled())
			log.debug("Refreshing parameters in container......");
		
		String _contextPoolSize = config.getProperty(ContainerConstants.ESB_CTX_POOLSIZE);
		if (_contextPoolSize != null) 
			contextPoolSize = Integer.parseInt(_contextPoolSize);
		
		String _framePoolSize = config.getProperty(ContainerConstants.ESB_FRAME_POOLSIZE);
		if (_framePoolSize != null)
			threadSize = Integer.parseInt(_framePoolSize);
		
		String _stackSize = config.getProperty(ContainerConstants.ESB_PSEUDO_STACKSIZE);
		if (_stackSize != null) 
			stackSize = Integer.parseInt(_stackSize);
		
		String _patrolSize = config.getProperty(ContainerConstants.ESB_PSEUDO_PATROLSIZE);
		if (_patrolSize != null) 
			patrolSize = Integer.parseInt(_patrolSize);
		
		String _timeout = config.getProperty(ContainerConstants.ESB_TIMEOUT);
		if (_timeout != null) 
			timeout = Integer.parseInt(_timeout);
		
		final String encoding = config.getProperty(ContainerConstants.ESB_DEFAULT_ENCODING);
		// An absent or empty encoding falls back to UTF-8 rather than keeping the previous value.
		defaultEncoding = (encoding == null || "".equals(encoding)) ? "UTF-8" : encoding;
		
		// Expects "pre,post"; for example "true,false" gives index 4, so pre-logging reads "true"
		// and post-logging reads "false". With no comma, or no property, both flags keep their
		// previous values.
		final String translog = config.getProperty(ContainerConstants.ESB_TANSLOG);
		if (translog != null) {
			int index = (translog == null ? -1 : translog.indexOf(','));
			if (index != -1){
				isPreLogOpen = "true".equalsIgnoreCase(translog.substring(0, index));
				isPostLogOpen = "true".equalsIgnoreCase(translog.substring(index + 1));
			}
		}
		// Each flag is true only for the text true in any letter case; an absent or different
		// value gives false.
		isFaultServiceOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_FAULTSERVICE));
		isMetadataOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_METADATA_LOAD));
		isTokenOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_USE_TOKEN));
		isUseNIOOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_TCPSERVER_USENIO));
		isServicePeriodOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_SERVICEPERIOD));
		isUseSDOOpen = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_USE_SDO));
		isUseAdaptorValidation = "true".equalsIgnoreCase(config.getProperty(ContainerConstants.ESB_USE_ADAPTOR_VALIDATION));
		
		// Any other or missing value leaves the current category unchanged, including one set
		// through the setter.
		String category = config.getProperty(ContainerConstants.ESB_LOG4J_CATEGORY);
		if ("transaction".equalsIgnoreCase(category)) 
			log4jCatetory = Log4jCategory.TRANSACTION;
		else if ("service".equalsIgnoreCase(category)) 
			log4jCatetory = Log4jCategory.SERVICE;
		
		if (log.isDebugEnabled()) {
			log.debug("contextPoolSize = " + contextPoolSize);
			log.debug("threadSize = " + threadSize);
			log.debug("stackSize = " + stackSize);
			log.debug("patrolSize = " + patrolSize);
			log.debug("timeout = " + timeout);
			log.debug("isPreLogOpen = " + isPreLogOpen);
			log.debug("isPostLogOpen = " + isPostLogOpen);
			log.debug("isFaultServiceOpen = " + isFaultServiceOpen);
			log.debug("isMetadataOpen = " + isMetadataOpen);
			log.debug("isTokenOpen = " + isTokenOpen);
			log.debug("isUseNIOOpen = " + isUseNIOOpen);
			log.debug("isTokenOpen = " + isTokenOpen);
			log.debug("isServicePeriodOpen = " + isServicePeriodOpen);
			log.debug("isUseSDOOpen = " + isUseSDOOpen);
			log.debug("isUseAdaptorValidation = " + isUseAdaptorValidation);
			log.debug("log4jCategory = " + log4jCatetory.name());
		}
	}
}
