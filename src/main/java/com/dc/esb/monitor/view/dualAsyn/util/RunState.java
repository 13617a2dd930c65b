package com.dc.esb.monitor.view.dualAsyn.util;

/**
 * Whether the dual-async node pages probe the nodes' run state (one flag for the console).
 */
public class RunState {
	private static final RunState INSTANCE = new RunState();

	/**
	 * Volatile so that a change made on one request thread is seen by the others.
	 */
	private volatile boolean start;

	public static RunState getInstance() {
		return INSTANCE;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
}
