/*
 * Calls shoot until it returns a non-null value and then hands that value once to the callback.
 * run tries once on the calling thread. If that gives null, it starts a worker thread that retries
 * every interval milliseconds until a value arrives or stop clears the flag. The callback and
 * interval must be set before run.
 */
package com.renribex.impls.esb.communication;

public abstract class Trigger<T> {
	private long interval;
	private CallBack callBack;
	private boolean isStarted = false;

	public void stop() {
		isStarted = false;
	}

	public void setIntervalTime(long intreval) {
		this.interval = intreval;
	}

	public void setCallBack(CallBack<T> callback) {
		this.callBack = callback;
	}

	public abstract T shoot();

	public void run() {
		isStarted = true;
		T aim = shoot();
		if (aim != null) {
			// On a first-try success the callback runs synchronously on the caller's thread;
			// otherwise it runs on the worker thread.
			this.callBack.callback(aim);
		} else {
			new Thread(new Runnable() {
				public void run() {
					T aim = null;
					while (isStarted) {
						aim = shoot();
						if (aim != null) {
							callBack.callback(aim);
							break;
						} else {
							try {
								Thread.sleep(interval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}
}
