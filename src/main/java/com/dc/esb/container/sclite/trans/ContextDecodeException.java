/*
 * Unchecked exception for decode failures, with the four usual constructor shapes.
 */
package com.dc.esb.container.sclite.trans;

public class ContextDecodeException extends RuntimeException {

	public ContextDecodeException() {
		
	}
	
	public ContextDecodeException(String message) {
		super(message);
	}
	
	public ContextDecodeException(Exception e) {
		super(e);
	}
	
	public ContextDecodeException(String message, Exception e) {
		super(message, e);
	}
}
