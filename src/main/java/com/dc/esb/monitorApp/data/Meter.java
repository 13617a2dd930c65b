package com.dc.esb.monitorApp.data;

/**
 * A named meter (loop, channel system, service or service system) with its counters.
 */
public class Meter {

	private String name;

	/**
	 * Counters start at zero with each meter, and there is no setter to replace them.
	 */
	private MeterValue value = new MeterValue();

	public Meter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public MeterValue getValue() {
		return value;
	}
}
