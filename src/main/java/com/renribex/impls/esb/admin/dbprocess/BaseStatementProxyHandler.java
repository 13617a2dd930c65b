package com.renribex.impls.esb.admin.dbprocess;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What the statement proxies share: the Statement methods that run SQL given as their first
 * argument (execute*) and those that submit it (addBatch), and the SQL text made one line.
 */
public abstract class BaseStatementProxyHandler {

	protected static final Set<String> NOPRE_EXECUTE_METHODS = new HashSet<String>(
			Arrays.asList("execute", "executeQuery", "executeUpdate", "executeLargeUpdate"));

	protected static final Set<String> NOPRE_SUBMIT_METHODS = new HashSet<String>(
			Arrays.asList("addBatch", "executeBatch", "executeLargeBatch"));

	/** Line breaks and tabs become single spaces. */
	protected static String removeBreakingWhitespace(String sql) {
		// Each run of these characters becomes one space, e.g. "a\r\n\tb" becomes "a b". Ordinary
		// spaces are kept. Null gives an empty string.
		return sql == null ? "" : sql.replaceAll("[\\r\\n\\t]+", " ");
	}
}
