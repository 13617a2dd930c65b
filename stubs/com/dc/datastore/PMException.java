/*
 * Stand-in for the maker's data store exception (com.dc.datastore, served by no registry).
 */
package com.dc.datastore;

public class PMException extends Exception {
	private static final long serialVersionUID = 1L;

	public PMException(String message) {
		super(message);
	}

	public PMException(String message, Throwable cause) {
		super(message, cause);
	}
}
