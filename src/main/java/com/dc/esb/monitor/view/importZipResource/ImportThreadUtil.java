package com.dc.esb.monitor.view.importZipResource;

/**
 * The state of the import running on this thread (the rollback of a deployed project sets
 * "rollback_running"); ESBNodeHelper lists no console nodes while it is set.
 */
public class ImportThreadUtil {

	/**
	 * Each thread sees only its own value, which stays until it is set again; setting null clears
	 * it.
	 */
	private static final ThreadLocal<String> THREAD_LOCAL = new ThreadLocal<String>();

	private ImportThreadUtil() {
	}

	public static String getThreadLocalValue() {
		return THREAD_LOCAL.get();
	}

	public static void setThreadLocalValue(String value) {
		THREAD_LOCAL.set(value);
	}
}
