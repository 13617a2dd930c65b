/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.util.HashMap;
import java.util.Map;

public class SQLTemplate {

	private final String sql;

	private final Map<String, Integer> paramTypeMap = new HashMap<String, Integer>();

	public SQLTemplate(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	/** Column name to java.sql.Types; a name not listed is bound as VARCHAR. */
	public Map<String, Integer> getParamTypeMap() {
		return paramTypeMap;
	}
}
