package com.dc.esb.monitorApp.data;

/**
 * Meter of one service; the subclass adds no state.
 */
public class ServiceMeter extends Meter {

	public ServiceMeter(String name) {
		super(name);
	}
}
