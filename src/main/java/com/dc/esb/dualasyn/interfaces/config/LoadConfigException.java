/*
 * Checked exception for configuration load failures. Every constructor needs a cause, and a
 * message can be added.
 */
package com.dc.esb.dualasyn.interfaces.config;

/**
 * load config error.
 *
 */
public class LoadConfigException extends Exception {

	public LoadConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public LoadConfigException(Throwable cause){
		super(cause);
	}
}
