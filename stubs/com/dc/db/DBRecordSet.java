/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.util.ArrayList;
import java.util.List;

public class DBRecordSet {

	private final List<DBRecord> rows = new ArrayList<DBRecord>();

	public void addRow(DBRecord row) {
		rows.add(row);
	}

	public DBRecord getRow(int index) {
		return rows.get(index);
	}

	public int size() {
		return rows.size();
	}
}
