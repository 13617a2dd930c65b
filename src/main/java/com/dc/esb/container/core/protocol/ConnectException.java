package com.dc.esb.container.core.protocol;

public class ConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectException() {
		super();
	}

	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(Throwable cause) {
		super(cause);
	}

	public ConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
