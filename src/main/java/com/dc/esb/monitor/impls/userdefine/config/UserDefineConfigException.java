/*
 * Checked exception for failures in sending, storing or deleting user-defined configurations; the
 * constructors that take a cause attach it through initCause.
 */
package com.dc.esb.monitor.impls.userdefine.config;

public class UserDefineConfigException extends Exception {

	public UserDefineConfigException() {
	}

	public UserDefineConfigException(Throwable cause) {
		this("", cause);
	}

	public UserDefineConfigException(String message, Throwable cause) {
		super(message);
		this.initCause(cause);
	}

	public UserDefineConfigException(String message) {
		super(message);
	}

}
