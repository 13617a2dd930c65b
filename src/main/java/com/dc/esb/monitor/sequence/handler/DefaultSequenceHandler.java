/*
 * Handler that returns each sequence value unchanged.
 */
package com.dc.esb.monitor.sequence.handler;

public class DefaultSequenceHandler implements ISequenceHandler {

	@Override
	public String processor(String value) {
		return value;
	}

}
