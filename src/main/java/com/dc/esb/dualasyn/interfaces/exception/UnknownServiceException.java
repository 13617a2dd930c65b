/*
 * Carries the unknown service name in its message. For example, "x" gives "service x is
 * unknown...".
 */
package com.dc.esb.dualasyn.interfaces.exception;

/**
 * 
 *  服务未知异常
 * 
 * 
 */
public class UnknownServiceException extends Exception {

	public UnknownServiceException(String serviceName) {
		super("service " + serviceName + " is unknown...");

	}

}
