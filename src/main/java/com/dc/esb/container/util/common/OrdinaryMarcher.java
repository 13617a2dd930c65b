/*
 * Runs a single-consumer queue: onMarch appends an element under the lock and wakes the waiting
 * thread, while start loops on the calling thread, polling elements and passing each to
 * marchElement until stop sets the flag and wakes it.
 */
package com.dc.esb.container.util.common;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrdinaryMarcher<T> implements IMarcher<T> {

	/**
	 * 锁
	 */
	private final Object lock = new Object();

	/**
	 * 队列
	 */
	private Queue<T> list = null;

	/**
	 * 停止标志位
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	
	/**
	 * 建立一个有序的队列
	 */
	public OrdinaryMarcher() {
		list = new LinkedList<T>();
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IMarcher#onMarch(java.lang.Object)
	 */
	@Override
	public void onMarch(T element) {
		synchronized (lock) {
			list.add(element);
			lock.notify();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IMarcher#start()
	 */
	@Override
	public void start() {
		T elem = null;
		while(!stopped.get()) {
			synchronized (lock) {
				elem = list.poll();
			}
			if(elem == null) {
				synchronized (lock) {
					try {
						// Emptiness and the stop flag are rechecked under the lock before waiting,
						// so a notify sent by onMarch or stop after the poll is not lost.
						if (list.isEmpty() && !stopped.get()) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				marchElement(elem);
			}
		}
	}
	
	/**
	 * 停止队列的处理
	 * @see com.dc.esb.container.util.common.IMarcher#stop()
	 */
	@Override
	public void stop() {
		stopped.set(true);
		synchronized (lock) {
			lock.notify();
		}
	}
	
	/**
	 * 处理队列中的每一个元素
	 * 在此方法中处理子类具体功能
	 * @param element
	 */
	protected void marchElement(T element) {
		System.out.println("On march element: " + element);
	}

}
