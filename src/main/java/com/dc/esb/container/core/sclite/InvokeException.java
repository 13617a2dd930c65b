package com.dc.esb.container.core.sclite;

public class InvokeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvokeException() {
		super();
	}

	public InvokeException(String message) {
		super(message);
	}

	public InvokeException(Throwable cause) {
		super(cause);
	}

	public InvokeException(String message, Throwable cause) {
		super(message, cause);
	}
}
