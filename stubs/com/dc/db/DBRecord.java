/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DBRecord {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setInt(String name, Integer value) {
		values.put(name, value);
	}

	public void setDouble(String name, Double value) {
		values.put(name, value);
	}

	public void setLong(String name, Long value) {
		values.put(name, value);
	}

	public void setString(String name, String value) {
		values.put(name, value);
	}

	public void setBytes(String name, byte[] value) {
		values.put(name, value);
	}

	public void setObject(String name, Object value) {
		values.put(name, value);
	}

	public Object getObject(String name) {
		return values.get(name);
	}

	public String getString(String name) {
		Object v = values.get(name);
		if (v == null) {
			return null;
		}
		return v instanceof byte[] ? new String((byte[]) v) : String.valueOf(v);
	}

	public byte[] getBytes(String name) {
		Object v = values.get(name);
		if (v == null) {
			return new byte[0];
		}
		return v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes();
	}

	public Set<String> columnSet() {
		return values.keySet();
	}

	public Iterator<String> columns() {
		return values.keySet().iterator();
	}
}
