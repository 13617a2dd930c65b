package com.dc.esb.container.util.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory for pools whose queue cannot grow without limit.
 */
public class BoundedExecutors {
	
	/**
     * Creates a fixed-size thread pool backed by a bounded blocking queue.
     * Tasks rejected because the queue is full are run directly by the
     * calling thread.
     * @param nThreads the number of threads in the pool
     * @param queueBound the bound of the blocking queue
     * @param fair the fair parameter of the array blocking queue
     * @return the newly created thread pool
     */
	 public static ExecutorService newFixedThreadPool(int nThreads, int queueBound, boolean fair) {
		 //Thread count and blocking queue bound must be positive
		 if ((nThreads <= 0 ) || (queueBound <= 0 )) {
			 // Zero is rejected too, though the message only says negative.
			 throw new IllegalArgumentException("Thread count and queue bound can not be negative!");
		 }
		 
		 // Wait time 0 makes the rejection handler run overflow tasks on the submitting thread,
		 // which slows submitters down instead of dropping work.
		 return new ThreadPoolExecutor(nThreads, nThreads,
                                       			0L, TimeUnit.SECONDS,
                                       			new ArrayBlockingQueue<Runnable>(queueBound, fair), 
                                       			new DirectlyRunExecutionHandler(0));
	 }
}
