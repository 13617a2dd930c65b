/*
 * Picks the database-specific EsbRuntimeDbOperateService from the adp.dbType entry in the
 * classpath resource config.properties. The properties are loaded once, in a static block, when
 * the class initialises, and every later getDbService call reads that shared Properties object.
 */
package com.dc.esb.monitor.view.runtimecfg.impls;

import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeCodeConstants;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EsbRuntimeDbOperateAdaptor  {
	/**
	 * Shared by all callers and filled only once, during class initialisation.
	 */
	private static Properties prop = new Properties();
	
	static {
		// The leading slash resolves the name from the classpath root, not from this class's
		// package.
		InputStream in = EsbRuntimeDbOperateAdaptor.class.getResourceAsStream("/config.properties");
    	try {
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a new service instance on each call. It returns null when adp.dbType is absent or
	 * matches none of the five names, for example "postgres".
	 */
	public static EsbRuntimeDbOperateService getDbService(){
		Object obj = prop.get("adp.dbType");
		if(obj == null) return null;
		String dbms = (String)obj;
		
		if(EsbRuntimeCodeConstants.ESB_DB_TYPE_ORACLE.equalsIgnoreCase(dbms)){
			return new EsbRuntimeDbOperateServiceOracle();
		}else if(EsbRuntimeCodeConstants.ESB_DB_TYPE_MYSQL.equalsIgnoreCase(dbms)){
			return new EsbRuntimeDbOperateServiceMysql();
		}else if(EsbRuntimeCodeConstants.ESB_DB_TYPE_DB2.equalsIgnoreCase(dbms)){
			return new EsbRuntimeDbOperateServiceDB2();
		}else if(EsbRuntimeCodeConstants.ESB_DB_TYPE_SqlServer.equalsIgnoreCase(dbms)){
			return new EsbRuntimeDbOperateServiceSqlServer();
		}else if(EsbRuntimeCodeConstants.ESB_DB_TYPE_Derby.equalsIgnoreCase(dbms)){
			return new EsbRuntimeDbOperateServiceDerby();
		}
		return null;
	}
	public static void main(String[] args) {
		EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor.getDbService();
	}

}
