package com.dc.esb.container.protocol.jdbc;

import java.io.Serializable;

/**
 * The data source of a JDBC protocol: a JNDI source name or a driver, URL and account, with the statements run before and after.
 */
public class JDBCBaseConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Which form of data source applies, a JNDI name or a driver with URL and account, is not
	 * decided here.
	 */
	private String jdbcType;
	private String connType;
	private String sourceName;
	private String username;
	/**
	 * The password is a plain String and is serialized with the rest. Every field is null until
	 * set, and none is checked here.
	 */
	private String password;
	private String url;
	private String driver;
	/**
	 * The statements run before and after are kept as raw text. Nothing here parses them or checks
	 * that they are set.
	 */
	private String preOperator;
	private String postOperator;

	public String getJdbcType() {
		return jdbcType;
	}

	public void setJdbcType(String jdbcType) {
		this.jdbcType = jdbcType;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getPreOperator() {
		return preOperator;
	}

	public void setPreOperator(String preOperator) {
		this.preOperator = preOperator;
	}

	public String getPostOperator() {
		return postOperator;
	}

	public void setPostOperator(String postOperator) {
		this.postOperator = postOperator;
	}


}
