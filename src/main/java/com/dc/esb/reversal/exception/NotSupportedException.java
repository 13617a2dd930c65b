package com.dc.esb.reversal.exception;

/**
 * 不支持的调用方式
 */
public class NotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only, no cause.
	 */
	public NotSupportedException(String message) {
		super(message);
	}
}
