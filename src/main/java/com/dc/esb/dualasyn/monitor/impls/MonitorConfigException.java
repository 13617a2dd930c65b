package com.dc.esb.dualasyn.monitor.impls;

/**
 * The monitor of the dual-async node could not be configured.
 */
public class MonitorConfigException extends Exception {

	/**
	 * Keeps the cause so its stack trace shows where configuration failed.
	 */
	public MonitorConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
