/*
 * Checked exception that carries only a message string.
 */
package com.dc.esb.monitor.interfaces;

public class AlreadyExistsException extends Exception {

	public AlreadyExistsException(String string) {
		super(string);
	}
}
