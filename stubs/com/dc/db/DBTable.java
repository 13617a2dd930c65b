/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: the SQL
 * templates of one database, as MultiDBHelper reads them.
 */
package com.dc.db;

public class DBTable {

	private final String dbName;

	private DBTable(String dbName) {
		this.dbName = dbName;
	}

	public static DBTable getInstance(String dbName) {
		return new DBTable(dbName);
	}

	public SQLTemplate getTemplate(String name) {
		return MultiDBHelper.getTemplate(dbName, name);
	}
}
