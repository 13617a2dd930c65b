/*
 * Read-only access to database connection settings (URL, user, password, driver, DBMS kind,
 * dialect) plus lookup of any property by key.
 */
package com.dc.esb.monitor.view.monitor.beans.flowserver.interfaces;

/**
 * ESB的令牌桶数据库配置文件的结构
 * 
 */
public interface IDBConfig {

	public String getProperty(String key);

	public String getUrl();

	public String getUser();

	public String getPassword();

	public String getDriver();

	public String getDbms();

	public String getDbDialect();
}
