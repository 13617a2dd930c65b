/*
 * Two untyped varargs callbacks, one for the normal outcome and one for the abnormal outcome.
 */
package com.renribex.interfaces.esb.client;

public abstract interface MessageProcessor {
	public abstract void normalProcess(Object... parms);

	public abstract void abnormalProcess(Object... parms);
}
