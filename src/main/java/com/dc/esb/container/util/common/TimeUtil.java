package com.dc.esb.container.util.common;

/**
 * Measures the time a step takes, for the info log: startRec, then endRec, then output.
 */
public class TimeUtil {

	/**
	 * One measurement per instance: each startRec or endRec overwrites the previous value.
	 */
	private long start;

	private long end;

	public void startRec() {
		start = System.currentTimeMillis();
	}

	public void endRec() {
		end = System.currentTimeMillis();
	}

	/**
	 * The label followed by the milliseconds between startRec and endRec.
	 */
	public String output(String label) {
		return label + "耗时: " + (end - start) + "ms";
	}
}
