/*
 * Unchecked exception for encode failures, with the four usual constructor shapes.
 */
package com.dc.esb.container.sclite.trans;

public class ContextEncodeException extends RuntimeException {

	public ContextEncodeException() {
		
	}
	
	public ContextEncodeException(String message) {
		super(message);
	}
	
	public ContextEncodeException(Exception e) {
		super(e);
	}
	
	public ContextEncodeException(String message, Exception e) {
		super(message, e);
	}
}
