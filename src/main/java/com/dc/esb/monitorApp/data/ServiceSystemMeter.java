package com.dc.esb.monitorApp.data;

/**
 * Meter of one service system; the subclass adds no state.
 */
public class ServiceSystemMeter extends Meter {

	public ServiceSystemMeter(String name) {
		super(name);
	}
}
