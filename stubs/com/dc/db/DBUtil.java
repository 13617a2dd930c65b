/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 */
package com.dc.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DBUtil {

	public static void setParameter(PreparedStatement ps, int index, int type, DBRecord record, String name)
			throws SQLException {
		Object v = record.getObject(name);
		if (v == null) {
			ps.setNull(index, type);
		} else if (type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
			ps.setBytes(index, record.getBytes(name));
		} else if (v instanceof byte[]) {
			ps.setString(index, new String((byte[]) v));
		} else {
			ps.setObject(index, v);
		}
	}

	public static int getFieldType(ResultSet rs, String template, String fieldName) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (md.getColumnLabel(i).equalsIgnoreCase(fieldName)) {
				return md.getColumnType(i);
			}
		}
		return Types.VARCHAR;
	}

	public static void getFieldValue(ResultSet rs, String fieldName, int type, DBRecord record) throws SQLException {
		if (type == Types.BLOB || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
			record.setBytes(fieldName, rs.getBytes(fieldName));
		} else {
			record.setString(fieldName, rs.getString(fieldName));
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}
	}

	public static void closeStatement(Statement st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
		}
	}
}
