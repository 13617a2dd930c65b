/*
 * Key names for the thread and pool status maps that JVMThreadScan and ThreadPoolInfo build, plus
 * the type codes stored in each ThreadBean.
 */
package com.dc.esb.container.parametermonitor;

public interface ParameterMonitorConstants {

	String THREAD_POOL_NAME = "poolName";

	String THREAD_POOL_DESCRIPTION = "poolDescription";

	String THREAD_POOL_CURRENT_THREAD_COUNT = "poolCurrentThreadCount";
	
	String THREAD_POOL_CORE_SIZE = "corePoolSize";
	
	String THREAD_POOL_MAX_THREAD_COUNT = "poolMaxThreadCount";
	
	
	String THREAD_POOL_QUEUE_SIZE = "poolQueueSize";

	String THREAD_POOL_RUNNABLE_COUNT = "runnableCount";
	
	String THREAD_POOL_WAITING_COUNT = "waitingCount";
	
	String THREAD_POOL_BLOCKED_COUNT = "blockedCount";
	
	String THREAD_POOL_FREE_COUNT = "freeCount";

	String THREAD_STATUS = "threadStatus";
	
	/**
	 * Set on each per-thread bean, while pool summary beans use TYPE_THREAD_POOL.
	 */
	int TYPE_THREAD = 0;

	int TYPE_THREAD_POOL = 1;
}
