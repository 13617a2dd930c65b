/*
 * Admin database processor; loadESB and loadClient take strings and return a string, while execute
 * and query each come in two overloads.
 */
package com.renribex.interfaces.esb.admin;

import com.renribex.impls.esb.admin.dbprocess.DBProType;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.List;
import java.util.Map;

public abstract interface IDBProcessor {
	public abstract String loadESB(String paramString);

	public abstract String loadClient(String paramString1, String paramString2);

	/**
	 * The overloads taking DBProType let the caller choose the processing type, and the forms
	 * without it leave that choice to the implementation.
	 */
	public abstract boolean execute(String paramString, DBProType paramDBProType, Map<String, String> paramMap)
				throws DBException;

	public abstract boolean execute(String paramString, Map<String, String> paramMap)
				throws DBException;

	public abstract List<Map<String, String>> query(String paramString,
				DBProType paramDBProType, Map<String, String> paramMap)
				throws DBException;

	public abstract List<Map<String, String>> query(String paramString,
				Map<String, String> paramMap) throws DBException;
}
