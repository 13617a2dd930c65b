/*
 * Exposes one BlockingQueueAgent as a MemoryQueueMBean; the max-depth and timeout operations read
 * or write the agent's fields directly, and the setters report true without checking the value.
 */
package com.dc.esb.container.router.noroutermode.console;

import java.util.concurrent.LinkedBlockingQueue;

public class MemoryQueue implements MemoryQueueMBean {
	private BlockingQueueAgent qAgent;

	public MemoryQueue(BlockingQueueAgent qAgent) {
		this.qAgent = qAgent;
	}

	/**
	 * The int max count widens to long, so the default reads as 2147483647.
	 */
	public long reloadMaxQueueDepeth() {
		return this.qAgent.getMaxCount();
	}

	public long reloadQueueDepeth() {
		return 0;
	}

	public long reloadTimeOut() {
		return this.qAgent.getTimeOut();
	}

	public boolean setMaxQueueDepeth(int maxCount) {
		this.qAgent.setMaxCount(maxCount);
		return true;
	}

	public boolean setTimeOut(long timeOut) {
		this.qAgent.setTimeOut(timeOut);

		return true;
	}

	public String[] reloadQueueMessageList() {
		this.qAgent.getQueue();
		return new String[0];
	}

	public boolean clear() {
		return true;
	}

	/**
	 * Standalone check of LinkedBlockingQueue.toArray with a zero-length array; it prints the
	 * array's identity string, not its elements.
	 */
	public static void main(String[] args) {
		LinkedBlockingQueue queue = new LinkedBlockingQueue();
		Object obj = new Object();
		queue.add(obj);
		Object[] a = new Object[0];
		a = queue.toArray(a);
		System.out.println(a);
	}
}
