/*
 * Stand-in for the channel integration platform (com.renribex.integrator), which no registry serves:
 * the error of dispatching a transaction, carrying its error code.
 */
package com.renribex.integrator.channel.platform.exception.app;

public class DispatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DispatchException(String code) {
		super(code);
	}
}
