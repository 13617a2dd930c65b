/*
 * Defines the property keys under which environment settings are looked up, and the accessors an
 * environment configuration offers: install path, upload path, a runtime flag and a generic
 * property lookup. MongoManager reads the database keys through getEnvProperties and casts each
 * result to String.
 */
package com.dc.esb.log.db.interfaces.config;

public interface IEnvConfiguration {
	public static final String INSTALL_PATH = "com.dc.db.install_path";
	public static final String ESB_INSTALL_PATH = "com.dc.db.esb_install_path";
	public static final String ENV_DB_DRIVERURL = "env.db.driverurl";	
	public static final String ENV_DB_DBNAME = "env.db.dbname";
	public static final String ENV_DB_USERNAME = "env.db.username";
	public static final String ENV_DB_PASSWORD = "env.db.password";
	public static final String ENV_DB_CONNECTIONSPERHOST = "env.db.connectionsPerHost";
	public static final String ENV_DB_THREADSAllOWEDTOBlOCKFORCCONNECTIONMULTIPLIER = "env.db.threadsAllowedToBlockForConnectionMultiplier";
	public static final String ENV_DB_MAXWAITTIME1 = "env.db.maxWaitTime";
	public static final String ENV_DB_CONNECTTIMEOUT = "env.db.connectTimeout";
	public static final String ENV_PROXOOL = "env.proxool";
	public static final String ENV_LOG_LOG4J = "env.log.log4j";
	public static final String ENV_UPLOAD_PATH = "env.upload.path";
	public static final String ENV_ISRUNTIME = "env.isruntime";
	
	public String getInstallPath();	
	/**
	 * The return type is Object, so callers cast; MongoManager expects String values for every
	 * database key it reads.
	 */
	public Object getEnvProperties(String key);	
	public String getUploadPath();
	public boolean isRuntime();
	
}
