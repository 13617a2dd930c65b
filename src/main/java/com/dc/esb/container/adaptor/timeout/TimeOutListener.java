/*
 * Callback that Controller invokes with each entry its scan finds expired.
 */
package com.dc.esb.container.adaptor.timeout;

public interface TimeOutListener<T> {
	public void process(ObjectControlled<T> t);
}
