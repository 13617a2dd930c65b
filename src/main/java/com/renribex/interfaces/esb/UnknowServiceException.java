/*
 * Checked exception for a service name that can't be found, with the message "Can not find service
 * [name]."
 */
package com.renribex.interfaces.esb;

/**
 * UnknownServiceException
 */
@SuppressWarnings("serial")
public class UnknowServiceException extends Exception {
	public UnknowServiceException(String unknowService) {
		super("Can not find service [" + unknowService + "].");
	}
}
