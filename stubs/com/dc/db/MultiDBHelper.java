/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, read from the class path resource sql/<db name>.properties
 * (name=SQL), parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MultiDBHelper {

	private static final Map<String, Properties> TEMPLATES = new HashMap<String, Properties>();

	private static final SQLParser PARSER = new SQLParser();

	/** The template of that name in sql/<dbName>.properties, or null when there is none. */
	public static synchronized SQLTemplate getTemplate(String dbName, String name) {
		Properties p = TEMPLATES.get(dbName);
		if (p == null) {
			p = new Properties();
			InputStream in = Thread.currentThread().getContextClassLoader() == null ? null
					: Thread.currentThread().getContextClassLoader().getResourceAsStream("sql/" + dbName + ".properties");
			if (in == null) {
				in = MultiDBHelper.class.getClassLoader().getResourceAsStream("sql/" + dbName + ".properties");
			}
			if (in != null) {
				try {
					p.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				} catch (IOException e) {
					throw new IllegalStateException("cannot read sql/" + dbName + ".properties", e);
				}
			}
			TEMPLATES.put(dbName, p);
		}
		String sql = p.getProperty(name);
		return sql == null ? null : new SQLTemplate(sql.trim());
	}

	public static SQLParser getParser(String dbName) {
		return PARSER;
	}
}
