/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

public class SQLText {

	private final String sql;

	private final String[] fields;

	private final int[] types;

	public SQLText(String sql, String[] fields, int[] types) {
		this.sql = sql;
		this.fields = fields;
		this.types = types;
	}

	public String getSql() {
		return sql;
	}

	public String[] getFields() {
		return fields;
	}

	public int[] getTypes() {
		return types;
	}
}
