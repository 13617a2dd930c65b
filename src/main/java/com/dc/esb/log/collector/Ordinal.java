/*
 * Contract for putting the elements of an Object array in order.
 */
package com.dc.esb.log.collector;

public interface Ordinal {
	public void order(Object[] arr);
}
