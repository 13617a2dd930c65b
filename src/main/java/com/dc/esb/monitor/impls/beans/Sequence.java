package com.dc.esb.monitor.impls.beans;


/**
 * A named counter: its current value and the step it advances by, both long.
 */
public class Sequence {

	private String name;
	private long value;
	private long step;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}
}
