/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered per database access by the rules of an
 * application's conf/dbtemplate.rule.xml when DBConnection.init() loads its conf/dbtemplate.xml,
 * parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.util.HashMap;
import java.util.Map;

public class MultiDBHelper {

	private static final Map<String, Map<String, String>> TEMPLATES = new HashMap<String, Map<String, String>>();

	private static final SQLParser PARSER = new SQLParser();

	/** Registers (or replaces) the template of that name for the access dbName. */
	public static synchronized void addTemplate(String dbName, String name, String sql) {
		Map<String, String> templates = TEMPLATES.get(dbName);
		if (templates == null) {
			templates = new HashMap<String, String>();
			TEMPLATES.put(dbName, templates);
		}
		templates.put(name, sql.trim());
	}

	/** The registered template of that name for the access dbName, or null when there is none. */
	public static synchronized SQLTemplate getTemplate(String dbName, String name) {
		Map<String, String> templates = TEMPLATES.get(dbName);
		String sql = templates == null ? null : templates.get(name);
		return sql == null ? null : new SQLTemplate(sql);
	}

	public static SQLParser getParser(String dbName) {
		return PARSER;
	}
}
