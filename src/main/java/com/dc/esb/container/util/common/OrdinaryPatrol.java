/*
 * Holds elements for a fixed number of ticks in a ring of size slots. onPatrol puts an element
 * into the slot at the check-in cursor. start loops on the calling thread: each tick moves the
 * check-out cursor one slot, hands that slot's elements to the marcher if one is set, clears the
 * slot, then moves the check-in cursor one slot, both wrapping at size. Since both cursors advance
 * together, their distance sets the delay: with size 60, check-in 59 and check-out 0, the first
 * tick leaves them at 0 and 1, so an element added then is handed on 59 ticks later.
 */
package com.dc.esb.container.util.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 巡检员，用于检查的队列处理
 *
 * 
 */
public class OrdinaryPatrol<T> implements IPatrol<T> {
	
	/**
	 * 检查的板块的数量
	 */
	private int size = 60;
	
	/**
	 * 检查板
	 */
	private List<T>[] timeBoards = null;
	
	/**
	 * 从队列中检出产品的游标
	 */
	private AtomicInteger checkoutCursor = new AtomicInteger();
	
	/**
	 * 产品放入队列中的游标
	 */
	private AtomicInteger checkinCursor = new AtomicInteger();
	
	/**
	 * 用于标记元素的对象
	 */
	private IMarcher<T> marcher = null;
	
	/**
	 * 每步移动的等待时间
	 */
	private long sleeptime = 1000;
	
	/**
	 * 停止标志位
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	
	public OrdinaryPatrol(int size, int checkinCursor, int checkoutCursor, long interval) {
		this(size, checkinCursor, checkoutCursor, interval, null);
	}
	
	/**
	 * 初始化Patrol
	 * @param size
	 * 		时间版的大小
	 * @param checkinCursor
	 * 		检入游标记号
	 * @param checkoutCursor
	 * 		检出游标
	 * @param interval
	 * 		检查间隔
	 * @param marcher
	 * 		用户检查完毕后对元素的处理，如果此参数为null，则忽略处理
	 * */
	@SuppressWarnings("unchecked")
	public OrdinaryPatrol(int size, int checkinCursor, int checkoutCursor, long interval, IMarcher<T> marcher) {
		if(size <= 0 || checkinCursor < 0 || checkinCursor > size || checkoutCursor < 0 || checkoutCursor > size || interval < 0)
			throw new RuntimeException("Initialize context patrol failed, illegal size or cursors");
		this.marcher = marcher;
		this.size = size;
		this.sleeptime = interval;
		timeBoards = new List[size];
		for(int i = 0; i < size; i++) {
			// Each slot is synchronized because onPatrol adds from caller threads while start
			// reads and clears it.
			timeBoards[i] = Collections.synchronizedList(new ArrayList<T>(100));
		}
		this.checkoutCursor.set(checkoutCursor);
		this.checkinCursor.set(checkinCursor);
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IPatrol#onPatrol(java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onPatrol(T element) {
		// The cursor is read without a lock, so an element added during a tick may land in either
		// the old or the new check-in slot.
		timeBoards[checkinCursor.get()].add(element);
	}

	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IPatrol#setMarcher(com.dc.esb.container.util.common.IMarcher)
	 */
	@Override
	public void setMarcher(IMarcher<T> marcher) {
		if(marcher != null)
			this.marcher = marcher;
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IPatrol#start()
	 */
	@Override
	public void start() {
		while(!stopped.get()) {
			long startTime = System.currentTimeMillis();
			if(checkoutCursor.get() == size - 1)
				checkoutCursor.set(0);
			else 
				checkoutCursor.incrementAndGet();
			List<T> list = timeBoards[checkoutCursor.get()];
			for(T t : list) {
				if(marcher != null)
					marcher.onMarch(t);
			}
			list.clear();
			
			if(checkinCursor.get() == size - 1)
				checkinCursor.set(0);
			else 
				checkinCursor.incrementAndGet();
			try {
				// Subtracts the time this tick took, e.g. an interval of 1000 ms and a 300 ms tick
				// give a 700 ms wait, keeping ticks about one interval apart.
				long waitTime = sleeptime - (System.currentTimeMillis() - startTime);
				waitTime = waitTime < 0?0:waitTime;
				synchronized (this) {
					this.wait(waitTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.container.util.common.IPatrol#stop()
	 */
	@Override
	public void stop() {
		// The loop exits only at its next check, after the current wait ends, since nothing here
		// notifies the monitor.
		stopped.set(true);
	}
}
