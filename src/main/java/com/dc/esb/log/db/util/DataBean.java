package com.dc.esb.log.db.util;

/**
 * A range of records shared by the data tasks: each task takes the next one with plus() until start
 * passes end.
 */
public class DataBean {
	private int start;
	private int end;

	public DataBean(int start, int end) {
		this.start = start;
		this.end = end;
	}
	public synchronized int getStart() {
		return start;
	}
	public synchronized int getEnd() {
		return end;
	}
	/**
	 * Each call is atomic on its own; a getStart followed by plus() is not.
	 */
	public synchronized void plus() {
		start++;
	}
}
