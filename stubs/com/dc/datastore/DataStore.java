/*
 * Stand-in for one data store of the maker's data store manager (com.dc.datastore, served by no
 * registry): a JDBC configuration that opens a new connection on each call.
 */
package com.dc.datastore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DataStore {
	private final Properties props;

	DataStore(Properties props) {
		this.props = props;
	}

	public Connection getIndependentConnection() throws PMException {
		try {
			Class.forName(props.getProperty("db.jdbc.driver"));
			return DriverManager.getConnection(props.getProperty("db.jdbc.url"),
					props.getProperty("db.jdbc.user"), props.getProperty("db.jdbc.password"));
		} catch (Exception e) {
			throw new PMException(e.getMessage(), e);
		}
	}
}
