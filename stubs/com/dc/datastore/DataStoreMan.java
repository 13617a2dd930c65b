/*
 * Stand-in for the maker's data store manager (com.dc.datastore, served by no registry): named JDBC
 * configurations (db.jdbc.driver, db.jdbc.url, db.jdbc.user, db.jdbc.password) that hand out plain
 * DriverManager connections.
 */
package com.dc.datastore;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreMan {
	private static final DataStoreMan instance = new DataStoreMan();
	private final Map<String, DataStore> stores = new ConcurrentHashMap<String, DataStore>();

	public static DataStoreMan getInstance() {
		return instance;
	}

	/** Registers (or replaces) the configuration under its "name" property. */
	public void addConfig(Properties props) {
		stores.put(props.getProperty("name"), new DataStore(props));
	}

	public DataStore getDataStore(String name) throws PMException {
		DataStore store = stores.get(name);
		if (store == null)
			throw new PMException("No data store named " + name);
		return store;
	}
}
