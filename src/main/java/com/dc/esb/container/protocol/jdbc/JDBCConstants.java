/*
 * String values for database type and connection type; the processor compares connType against the
 * two connection-type constants.
 */
package com.dc.esb.container.protocol.jdbc;

public class JDBCConstants {
	public static final String ORACLE_TYPE = "oracle";
	public static final String DB2_TYPE = "db2";
	public static final String MYSQL_TYPE = "mysql";
	public static final String DIRECT_CONNTYPE = "direct";
	public static final String DATASOURCE_CONNTYPE = "datasource";
}
