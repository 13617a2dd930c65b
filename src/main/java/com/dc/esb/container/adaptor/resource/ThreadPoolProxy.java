/*
 * Wraps a ThreadPoolExecutor built from an id, core and maximum sizes, keep-alive time, queue
 * capacity and time-unit name, and reports any bad value or executor rejection as
 * ThreadPoolConfigException. The shorter constructors all pass through the full one. Only the bean
 * constructor also keeps the bean that getInfo returns. The setters retune the live pool after
 * construction.
 */
package com.dc.esb.container.adaptor.resource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolProxy {
	
	private ThreadPoolExecutor pool;
	private ThreadPoolBean poolBean;

	protected ThreadPoolProxy(String id, int maxSize, int coreSize,
			long aliveTime, int taskQueueSize, String timeUnit)
			throws ThreadPoolConfigException {
		// check either throws or returns true, so a proxy that constructs successfully always
		// holds a pool.
		if(check(id, maxSize, coreSize, aliveTime, taskQueueSize, timeUnit)){
			// Threads are numbered per proxy: id "orders" gives pool-orders-thread1, then
			// pool-orders-thread2.
			ThreadFactory facotry = new ThreadFactory(){
				int count = 0 ;
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r,"pool-"+id+"-thread"+(++ count));
				}
					
			};
			BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			// A capacity of zero, a negative capacity or Integer.MAX_VALUE keeps the unbounded
			// queue; a capacity of 200 caps waiting tasks at 200.
			if(taskQueueSize < Integer.MAX_VALUE && taskQueueSize > 0){
				workQueue = new LinkedBlockingQueue<Runnable>(taskQueueSize);
			}
			try {

				// The executor rejects a maxSize below coreSize with IllegalArgumentException,
				// which is wrapped below.
				pool = new ThreadPoolExecutor(coreSize, maxSize, aliveTime,TimeUnit.valueOf(timeUnit), workQueue,facotry);
				
	
			} catch (Throwable e) {
				e.printStackTrace();
				throw new ThreadPoolConfigException(e);
			}
		}

	}
	
	protected ThreadPoolProxy(String id, int maxSize, int coreSize,
			long aliveTime, String timeUnit)throws ThreadPoolConfigException{
		this(id, maxSize, coreSize, aliveTime, Integer.MAX_VALUE, timeUnit);
	}

	public ThreadPoolProxy(ThreadPoolBean bean) throws ThreadPoolConfigException {
		this(bean.getId(),bean.getMaxSize(),bean.getCoreSize(),bean.getAliveTime(),bean.getTaskQueueSize(),bean.getTimeUnit());
		this.poolBean = bean ;
	}

	private boolean check(String id, int maxSize, int coreSize,long aliveTime, int taskQueueSize, String timeUnit) throws ThreadPoolConfigException{
		if (id == null || id.trim().length() <= 0 || aliveTime < 0
				|| coreSize <= 0 || maxSize <= 0 || 
				!(
						timeUnit.equals("MICROSECONDS") ||
						timeUnit.equals("MILLISECONDS")||
						timeUnit.equals("NANOSECONDS")||
						timeUnit.equals("SECONDS")
				)
				) {
			throw new ThreadPoolConfigException();
		}
		return true;
	}

	public ThreadPoolExecutor getThreadPool() {
		return pool;
	}

	public void setCorePoolSize(int corePoolSize) {
		pool.setCorePoolSize(corePoolSize);
	}

	public void setKeepAliveTime(long time, String timeUnit) {
		pool.setKeepAliveTime(time, TimeUnit.valueOf(timeUnit));
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		pool.setMaximumPoolSize(maximumPoolSize);
	}

	public ThreadPoolBean getInfo() {
		return poolBean;
	}

}
