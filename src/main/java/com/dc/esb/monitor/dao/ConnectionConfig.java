/*
 * Holds database connection properties and pool, data-source and Proxool flags in one lazily
 * created shared instance. The DAO factories read getProperties once while they are being
 * constructed, so properties set after that do not reach them.
 */
package com.dc.esb.monitor.dao;

import java.util.Properties;

public class ConnectionConfig {

    private static ConnectionConfig config;
    private Properties properties;
    private boolean isUsePool;
    private boolean isUseDataSource;
    private boolean isUseProxoolDataSource;
    
	public boolean isUseProxoolDataSource() {
		return isUseProxoolDataSource;
	}

	public void setUseProxoolDataSource(boolean isUseProxoolDataSource) {
		this.isUseProxoolDataSource = isUseProxoolDataSource;
	}

	/**
	 * Private, so getConfig is the only way to obtain an instance.
	 */
	private ConnectionConfig() {
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setUseDataSource(boolean isUseDataSource) {
        this.isUseDataSource = isUseDataSource;
    }

    public void setUsePool(boolean isUsePool) {
        this.isUsePool = isUsePool;
    }

    public boolean isUseDataSource() {
        return isUseDataSource;
    }

    public boolean isUsePool() {
        return isUsePool;
    }

    /**
     * Creates the instance on the first call; the flags start false and the properties stay null
     * until set.
     */
    public static ConnectionConfig getConfig() {
        if (config == null)
            config = new ConnectionConfig();
        return config;
    }

}
