/*
 * Shared string and int constants for the runtime-config code: service type names, in/out/all side
 * values, file type names, a fixed service id for metadata, database type names, two Oracle
 * varchar lengths, a jar extension and an encoding name. The database names are matched
 * case-insensitively by EsbRuntimeDbOperateAdaptor, while the service type names are matched
 * exactly by EsbRuntimeDbOperateImpl.
 */
package com.dc.esb.monitor.view.runtimecfg.bean;

public class EsbRuntimeCodeConstants {
	
	//SERVICETYPE
	public static final String SERVICE_TYPE_BASE = "base";
	public static final String SERVICE_TYPE_BUSI = "busi";
	public static final String SERVICE_TYPE_METADATA = "metadata";
	public static final String SERVICE_TYPE_RELATION = "relation";
	public static final String SERVICE_SLA_OLA = "sla_ola";
	public static final String SERVICE_FLOW_ADAPTER = "flowadapter";
	
	//INOUTSIDE
	public static final String SIDE_IN = "in";
	public static final String SIDE_OUT = "out";
	public static final String SIDE_ALL = "all";
		

	/**
	 * The metadata, relation, sla_ola and flowadapter file types use the same strings as their
	 * service-type counterparts, so a value equal to one also equals the other.
	 */
	public static final String FILETYPE_INTERFACE = "interface";
	public static final String FILETYPE_SERVICE = "service";
	public static final String FILETYPE_METADATA = "metadata";
	public static final String FILETYPE_RELATION = "relation";
	public static final String FILETYPE_SLAOLA = "sla_ola";
	public static final String FILETYPE_FLOWADAPTER = "flowadapter";
	
	//META_SERVICEID
	public static final String ESB_RUNTIME_METADATA = "esb_runtime_metadata";
	
	/**
	 * getDbService compares these with equalsIgnoreCase, so a configured value of "Oracle" or
	 * "ORACLE" also picks the Oracle service.
	 */
	public static final String ESB_DB_TYPE_ORACLE = "oracle";
	public static final String ESB_DB_TYPE_MYSQL = "mysql";
	public static final String ESB_DB_TYPE_DB2 = "db2";
	public static final String ESB_DB_TYPE_SqlServer = "sqlserver";
	
	public static final String ESB_DB_TYPE_Derby = "derby";
	
	public static final int ORACLE_VARCHAR_LENGTH = 4000;
	public static final int ORACLE_VARCHAR_LENGTH2 = 1333;
	
	public static final String FILEEXT_JAR = "jar";
	
	public static final String ENCODE_TUF8 = "UTF-8";
	
}
