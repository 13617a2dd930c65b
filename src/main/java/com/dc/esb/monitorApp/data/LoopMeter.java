package com.dc.esb.monitorApp.data;

/**
 * Meter of the loop itself; each DataUnit creates one from its loop name.
 */
public class LoopMeter extends Meter {

	public LoopMeter(String name) {
		super(name);
	}
}
