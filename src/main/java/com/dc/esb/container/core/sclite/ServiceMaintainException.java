/*
 * Checked exception for failures to start, stop, reload, remove or register services, carrying
 * either a message or a cause.
 */
package com.dc.esb.container.core.sclite;

/**
 * 服务维护异常
 *
 */
public class ServiceMaintainException extends Exception {

	public ServiceMaintainException(String s) {
		super(s);
	}

	public ServiceMaintainException(Exception e) {
		super(e);
	}
}
