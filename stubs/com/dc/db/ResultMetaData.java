/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ResultMetaData {

	/** The column labels of the result, in order. */
	public static List<String> getcolumnList(ResultSet rs, String template) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			list.add(md.getColumnLabel(i));
		}
		return list;
	}
}
