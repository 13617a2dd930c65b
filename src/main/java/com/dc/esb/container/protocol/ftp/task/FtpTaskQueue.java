package com.dc.esb.container.protocol.ftp.task;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The bounded queue of files waiting for an FTP server connector, owned by the protocol that
 * claimed its host and port.
 */
public class FtpTaskQueue<T> extends LinkedBlockingQueue<T> {

	private static final long serialVersionUID = 1L;

	private String protocol;

	public FtpTaskQueue(int capacity, String protocol) {
		// Once capacity tasks are waiting, putTask blocks until a connector takes one.
		super(capacity);
		this.protocol = protocol;
	}

	public String getProtocol() {
		return protocol;
	}

	/** Waits for room when the queue is full; an interrupt ends the wait and is kept on the thread. */
	public void putTask(T task) {
		try {
			put(task);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it. The task is then not
			// queued.
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for a task. */
	public T takeTask() throws InterruptedException {
		return take();
	}
}
