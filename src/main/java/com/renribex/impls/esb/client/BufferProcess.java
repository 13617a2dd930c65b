package com.renribex.impls.esb.client;

import java.util.LinkedList;

/**
 * The thread of one message buffer: while the buffer holds messages it runs the process once per
 * step, and waits on the buffer while it is empty (the dispatcher notifies it on each add).
 */
class BufferProcess implements Runnable {
	private final String groupName;
	private final LinkedList buffer;
	private IProcess process;

	BufferProcess(String groupName, LinkedList buffer) {
		this.groupName = groupName;
		this.buffer = buffer;
	}

	public void setProcess(IProcess process) {
		this.process = process;
	}

	public String getGroupName() {
		return groupName;
	}

	public void run() {
		while (true) {
			// The lock is released before process runs, so the dispatcher can add messages while
			// one is being handled.
			synchronized (buffer) {
				while (buffer.isEmpty()) {
					try {
						buffer.wait();
					} catch (InterruptedException e) {
						// An interrupt while waiting ends the thread.
						return;
					}
				}
			}
			// setProcess must have been called before the first message arrives. process runs
			// without the buffer lock, and this loop calls it again at once while the buffer is
			// not empty.
			process.process();
		}
	}
}
