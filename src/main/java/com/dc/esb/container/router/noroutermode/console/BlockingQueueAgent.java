/*
 * Mutable holder of a queue reference and its settings: a maximum count that defaults to
 * Integer.MAX_VALUE, a timeout that defaults to 60, and an id. Nothing here enforces these values;
 * MemoryQueue reads and changes them.
 */
package com.dc.esb.container.router.noroutermode.console;

import com.renribex.impls.esb.client.HalfConcurrentQueue;

public class BlockingQueueAgent<T> {
	private int maxCount = Integer.MAX_VALUE;
	private HalfConcurrentQueue queue;
	private long timeOut = 60;
	private String id;

	public int getMaxCount() {
		return maxCount;
	}

	public HalfConcurrentQueue getQueue() {
		return queue;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setQueue(HalfConcurrentQueue queue) {
		this.queue = queue;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public String getID() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
