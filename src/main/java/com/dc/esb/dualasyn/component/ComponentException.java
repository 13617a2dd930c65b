/*
 * Checked exception thrown by IComponent start and stop; the registry logs it and carries on.
 */
package com.dc.esb.dualasyn.component;

public class ComponentException extends Exception {

	public ComponentException(String reasone, Throwable e) {
		super(reasone, e);
	}

	public ComponentException(String reasone) {
		super(reasone);
	}

	public ComponentException(Throwable e) {
		super(e);
	}

}
