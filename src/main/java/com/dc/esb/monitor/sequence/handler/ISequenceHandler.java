/*
 * Turns a raw sequence value into the string returned to callers.
 */
package com.dc.esb.monitor.sequence.handler;

public interface ISequenceHandler {
	
	public String processor(String value);
}
