package com.dc.esb.startup.standalone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 在集群环境中控制JVM的启动时，集群同步信息通过该类统一发起
 *
 */
public class CooperativeCount {
	/**
	 * This field is public and not volatile, so the double-checked locking in getInstance does not
	 * ensure other threads see a fully built instance.
	 */
	public static CooperativeCount instance = null;
	
	//默认的集群环境中节点数目为2，当前JVM已完成启动后，该计数器自动回减1
	private AtomicInteger count = new AtomicInteger(2);
			
	/**
	 * This flag starts true, so a reload is reported as needed until setNeedReload(false) is
	 * called.
	 */
	private boolean needReload = true;
	
	public static CooperativeCount getInstance()
	{
		if(instance == null)
		{
			synchronized (CooperativeCount.class) {
				if(instance == null)
				{
					instance = new CooperativeCount();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Atomically decrements by one the current value of AtomicInteger.
	 * @return the updated value
	 */
	public int decrement()
	{
		// With the default of 2, the first call returns 1 and the second returns 0; further calls
		// go negative until reset.
		return count.decrementAndGet();
	}
	
	public void reset()
	{
		count.set(2);
	}
	/**
	 * 设置是否需要重启该节点
	 * @param flag
	 */
	public void setNeedReload(boolean flag)
	{
		this.needReload = flag;
	}
	
	/**
	 * 是否需要重启
	 * @return 是否需要重启
	 */
	public boolean needReload()
	{
		return this.needReload;
	}
}
