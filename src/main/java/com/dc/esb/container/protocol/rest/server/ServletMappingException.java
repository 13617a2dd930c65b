/*
 * An unchecked exception type that adds nothing to RuntimeException beyond its four standard
 * constructors.
 */
package com.dc.esb.container.protocol.rest.server;

public class ServletMappingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServletMappingException() {
		super();
	}

	public ServletMappingException(String message) {
		super(message);
	}

	public ServletMappingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServletMappingException(Throwable cause) {
		super(cause);
	}

}
