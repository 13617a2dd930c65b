/*
 * Handles tasks a ThreadPoolExecutor rejects: it logs the pool size, active count and queue
 * length, then, unless the executor is shut down, runs the task outside the pool. With a wait time
 * of 0 the task runs on the submitting thread; otherwise it runs on a new thread while the
 * submitter waits up to that many milliseconds on a Notifier that the task signals when it ends,
 * which slows submission while the pool is saturated.
 */
package com.dc.esb.container.util.concurrent;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class DirectlyRunExecutionHandler implements RejectedExecutionHandler{
	private static final MyLog log = MyLogHelper.getFactory().getLog(DirectlyRunExecutionHandler.class);
	
	/**
	 * Defaults used by the no-argument constructor: a 3000 ms wait and a pool size of 10.
	 */
	private static int _defaultWaitTime = 3000;
	private static int _defaultRejPoolSize = 10;
	
	private int waitTime = _defaultWaitTime;
	private int poolSize = _defaultRejPoolSize;
	private ExecutorService rejExec = null; 
	
	public DirectlyRunExecutionHandler() {
	}
	
	public DirectlyRunExecutionHandler(int waitTime) {
		if (waitTime < 0) {
			throw new IllegalArgumentException("Wait time can not be negative.");
		} else {
			this.waitTime = waitTime;
		}
	}
	
	public DirectlyRunExecutionHandler(int waitTime, int poolSize) {
		if (waitTime < 0) {
			throw new IllegalArgumentException("Wait time can not be negative.");
		}
		if (poolSize <= 0) {
			throw new IllegalArgumentException("Reject executor pool size must be positive integer!");
		}
		this.waitTime = waitTime;
		this.poolSize = poolSize;
	}
	
	
	//Interface method
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		if (log.isWarnEnabled()) {
			log.warn("Thread pool and blocking queue is full, executor is over flow! Thread " + r
					+ " is rejected!");
			log.warn("Pool size is:" + executor.getPoolSize());
			log.warn("Active count is:" + executor.getActiveCount());
			log.warn("Blocking queue size is:" + executor.getQueue().size());
		}
		// After shutdown the rejected task is only logged and never run.
		if(!executor.isShutdown()) {
			if (log.isWarnEnabled()) 
	    		log.warn("Start calling run method directly!");
			if (waitTime == 0) {
				r.run();
			} else {
				//Run the task in a new thread and block up to waitTime for it to finish
				Notifier lock = new Notifier();
				new Thread(new RejectedExecute(r, lock), "Thread-DirectlyRunExecutionHandler").start();
				synchronized(lock) {
					// The ready flag covers a task that finished before this block was entered;
					// without it the caller would wait the full timeout for a notify already sent.
					if (!lock.isReady()) {
						try {
							// On timeout the caller moves on while the task keeps running on its
							// own thread.
							lock.wait(waitTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (log.isWarnEnabled()) 
	    		log.warn("Calling run method finishes!");
		}
	}
	
	
	private class RejectedExecute implements Runnable {
		
		Runnable r = null;
		
		Notifier lock = null;
		
		public RejectedExecute(Runnable r, Notifier lock) {
			this.r = r;
			this.lock = lock;
		}

		public void run() {
			if (r != null) {
				try {
					r.run();
				} finally {
					if (lock != null) {
						lock.setReady(true);
					}
					synchronized(lock) {
						lock.notify();
					}
				}
			}
		}
		
	} 
	
	
	private class Notifier {
		
		boolean ready = false;
		
		public Notifier() {
		}

		public boolean isReady() {
			return ready;
		}

		public void setReady(boolean ready) {
			this.ready = ready;
		}
		
	}

}
