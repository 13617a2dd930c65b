package com.dc.esb.monitorApp.data;

/**
 * Meter of one channel system; the subclass adds no state.
 */
public class ChannelSystemMeter extends Meter {

	public ChannelSystemMeter(String name) {
		super(name);
	}
}
