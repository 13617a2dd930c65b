package com.dc.esb.monitor.impls.server;

/**
 * The node and the project that the console's current thread works on, set by the REST resources
 * and the import before they call the invokers.
 */
public class InvokerUtil {

	/**
	 * Nothing here clears either value, so on a reused thread the last value stays until set
	 * again. Set both before each use.
	 */
	private static final ThreadLocal<String> NODE = new ThreadLocal<String>();

	private static final ThreadLocal<String> PROJECT = new ThreadLocal<String>();

	public static void setThreadLocalValue(String nodeid) {
		NODE.set(nodeid);
	}

	public static String getThreadLocalValue() {
		return NODE.get();
	}

	public static void setProjectLocalValue(String projectId) {
		PROJECT.set(projectId);
	}

	public static String getProjectLocalValue() {
		return PROJECT.get();
	}
}
