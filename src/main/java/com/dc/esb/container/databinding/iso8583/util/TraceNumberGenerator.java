package com.dc.esb.container.databinding.iso8583.util;

/**
 * Objects of types implementing this interface can be used to generate new
 * trace numbers.
 */
public interface TraceNumberGenerator {

	/**
	 * Returns a new trace number.
	 */
	public int nextTrace();

	/**
	 * Returns the last trace number.
	 */
	public int getLastTrace();
}
