/*
 * Runs a SQL string with named string parameters; updates report a boolean, queries return rows as
 * column-to-value maps, and both fail through DBException.
 */
package com.renribex.interfaces.esb.admin;

import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.List;
import java.util.Map;

public abstract interface IDBProcessControl {

	public abstract boolean executeUpdate(String sql, Map<String, String> params)
			throws DBException;

	public abstract List<Map<String, String>> executeQuery(String sql,
			Map<String, String> params) throws DBException;
}
