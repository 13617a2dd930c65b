/*
 * Runs one background thread that, about once a second, copies a shared collection, asks the
 * subclass whether each element has timed out, and removes and hands over the ones that have.
 * Subclasses supply isTimeOut and processTimeOutMsg. Code that adds to the collection is expected
 * to lock on the collection itself, because the thread takes that lock to copy and remove. start
 * launches a thread only when none is running, and stop clears the flag so the loop ends after its
 * current pass and sleep.
 */
package com.renribex.impls.esb.communication;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TimeOutController<T> {

	private Collection<T> queue;
	private AtomicBoolean running;

	public static final String TIME_SEND = "sendtime";
	public static final String TIME_OUT = "timeout";

	public TimeOutController(Collection<T> queue) {
		this.running = new AtomicBoolean();
		this.queue = queue;
	}

	public synchronized void start() {
		// The compare-and-set means a repeated start while running launches no second thread;
		// after stop, the next start can launch a new one.
		if (this.running.compareAndSet(false, true)) {
			new Thread("TimeOutController thread for memoryQueue " + queue.hashCode()) {
				public void run() {
					while (running.get()) {
						if (queue.size() > 0) {
							T[] arrays = null;
							synchronized (queue) {
								// Copying under the lock lets isTimeOut run on every element
								// without holding the lock, so producers are only blocked for the
								// copy.
								arrays = (T[]) queue.toArray();
							}
							for (int i = 0; i < arrays.length; i++) {
								T msg = arrays[i];
								if (isTimeOut(msg)) {
									synchronized (queue) {
										// The element may have left the collection since the copy;
										// processing only when this remove succeeds means each
										// element is handed to processTimeOutMsg at most once by
										// this loop, and that call runs while the lock is held.
										if (queue.remove(msg)) {
											processTimeOutMsg(msg);
										}
									}
								}
							}
						}
						try {
							// With a fixed 1000 ms pause, a timed-out element is noticed up to
							// about a second late, plus the time the checks take.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	protected abstract boolean isTimeOut(T msg);

	protected abstract void processTimeOutMsg(T msg);

	public void stop() {
		this.running.compareAndSet(true, false);
	}

}
