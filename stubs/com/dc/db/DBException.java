/*
 * Stand-in for the maker's database helper library (com.dc.db), which no registry serves: named SQL
 * templates with #name# parameters, registered from an application's conf/dbtemplate.xml, parsed into JDBC statements with ? markers, and a record of named column values.
 * DBException is unchecked: the callers throw it without declaring it.
 */
package com.dc.db;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
