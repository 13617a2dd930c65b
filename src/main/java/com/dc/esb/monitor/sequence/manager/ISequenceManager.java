/*
 * Reads or advances a named sequence, returning its value as a string.
 */
package com.dc.esb.monitor.sequence.manager;

public interface ISequenceManager {
	public String nextValue();
	public String currentValue();
}
