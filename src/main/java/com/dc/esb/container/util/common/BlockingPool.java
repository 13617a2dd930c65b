package com.dc.esb.container.util.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A fixed-capacity, thread-safe pool of reusable objects (buffers, sockets, listeners). get takes
 * an object out without waiting and gives null when none is free; put hands one back and is
 * refused when the pool is full.
 */
public class BlockingPool<T> {

	private BlockingQueue<T> queue;

	private BlockingPool(int capacity) {
		// Capacity is fixed here and must be above zero, else ArrayBlockingQueue throws
		// IllegalArgumentException.
		queue = new ArrayBlockingQueue<T>(capacity);
	}

	public static <T> BlockingPool<T> open(int capacity) {
		return new BlockingPool<T>(capacity);
	}

	public T get() {
		// Never waits, so a caller that gets null must build a new object itself.
		return queue.poll();
	}

	/**
	 * Returns false, keeping the pool as it is, when it is full.
	 */
	public boolean put(T item) {
		// A null item is refused with NullPointerException, not false.
		return queue.offer(item);
	}

	/**
	 * Matches by equals; false when the pool does not hold the item.
	 */
	public boolean remove(T item) {
		return queue.remove(item);
	}

	/**
	 * Empties the pool and returns what it held, so the caller can close it.
	 */
	public Object[] clear() {
		List<T> items = new ArrayList<T>();
		queue.drainTo(items);
		return items.toArray();
	}

	/**
	 * The number of objects in the pool now.
	 */
	public int getSize() {
		return queue.size();
	}
}
