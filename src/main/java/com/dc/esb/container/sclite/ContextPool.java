/*
 * Keeps a reusable stock of PoolableBaseContext objects, created up front to the configured pool
 * size. create takes one from the queue or builds a new one when none is left. release puts a
 * context back only while the count is below the maximum.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ContextPool {
	private ConcurrentLinkedQueue<IBaseContext> contexts = null;
	private static ContextPool ctxPool = null;
	private int MAX_SIZE = 200;
	private AtomicInteger poolSize = new AtomicInteger();
	/**
	 * Shared ID source: it starts at construction time in milliseconds, and each new context takes
	 * the next value as its string ID.
	 */
	private static AtomicLong serial = new AtomicLong();
	private final static MyLog log = MyLogHelper.getFactory().getLog(ContextPool.class);
	
	static ContextPool getInstance(){
		if(ctxPool == null)
			ctxPool = new ContextPool();
		return ctxPool;
	}
	private ContextPool(){
		synchronized (this){
			contexts = new ConcurrentLinkedQueue<IBaseContext>();
			MAX_SIZE = ContainerConfig.getInstance().getContextPoolSize();
			poolSize.set(MAX_SIZE);
			if(log.isDebugEnabled())log.debug("Initializing context pool, the maxsize is " +MAX_SIZE);
			serial.set(System.currentTimeMillis());
			for(int i=0;i<MAX_SIZE;i++){
				contexts.offer(new PoolableBaseContext(this,""+serial.getAndIncrement()));
			}
		}
	}
	/**
	 * Resets both the maximum and the count without touching the queue, so the count may then
	 * differ from the queue's real length.
	 */
	public void setPoolSize(int size)
	{
		MAX_SIZE = size;
		poolSize.set(size);
	}
	public IBaseContext create(){
		IBaseContext ret = null;
		// The decrement only follows a successful poll. A poll that returns null falls
		// through to making a new context.
		if(poolSize.get() > 0){
			ret = contexts.poll();
			if(ret != null)
				poolSize.decrementAndGet();
		}
		if(ret != null)
			return ret;
		
		if(log.isWarnEnabled())log.warn("ContextPool is now empty, create a new one");
		ret = new PoolableBaseContext(this, ""+serial.getAndIncrement());
		return ret;
	}
	public void release(IBaseContext context){
		// With maximum 200, after 201 creates from a full pool and 201 releases, the first 200
		// contexts return to the queue and the last is discarded.
		if(poolSize.get() < MAX_SIZE){
			contexts.offer(context);
			poolSize.incrementAndGet();
		}
	}
}
