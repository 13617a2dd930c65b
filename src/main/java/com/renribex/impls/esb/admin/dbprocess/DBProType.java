package com.renribex.impls.esb.admin.dbprocess;

/**
 * Typesafe constant set; the private constructor limits values to the four below, so identity
 * comparison is valid.
 */
public class DBProType {
	private String type;

	private DBProType(String type) {
		this.type = type;
	}

	/**
	 * Returns the short action code, e.g. "add" for INSERT.
	 */
	public String getValue() {
		return type;
	}
	
	/**
	 * 执行INSERT操作
	 */
	public static final DBProType INSERT = new DBProType("add");
	/**
	 * 执行UPDATE操作
	 */
	public static final DBProType UPDATE = new DBProType("edit");
	/**
	 * 执行DELETE操作
	 */
	public static final DBProType DELETE = new DBProType("delete");
	/**
	 * 执行QUERY操作
	 */
	public static final DBProType QUERY = new DBProType("query");
		
}
