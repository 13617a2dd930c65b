/*
 * Holds a string and an int; each setter casts its Object argument, so a wrong type throws
 * ClassCastException.
 */
package com.dc.esb.monitor.view.monitor;

public class Data {
	private String value1;
	private int value2;

	public String getValue1() {
		return value1;
	}

	public void setValue1(Object value1) {
		this.value1 = (String) value1;
	}

	public int getValue2() {
		return value2;
	}

	public void setValue2(Object value2) {
		this.value2 = (Integer) value2;
	}
}
