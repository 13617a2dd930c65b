/*
 * Wraps a named and described executor and reports its current sizing as a map keyed by
 * ParameterMonitorConstants. Only ThreadPoolExecutor instances can be inspected, and the status is
 * read fresh on every call.
 */
package com.dc.esb.container.parametermonitor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolInfo {
    
    private static MyLog log=MyLogHelper.getFactory().getLog(ThreadPoolInfo.class);
    
    private String name;
    private String description;
    private ExecutorService threadPool;

    public ThreadPoolInfo(String name, String description, ExecutorService threadPool) {
        this.name = name;
        this.description = description;
        this.threadPool = threadPool;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Builds a new map on every call, holding Integer values for the counts and strings for the
     * name and description.
     */
    public HashMap<String, Object> getPoolStatus() {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // Any other kind of ExecutorService gives an empty map after a warning.
        if (threadPool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPoolExecutor = null;
            threadPoolExecutor = (ThreadPoolExecutor) threadPool;
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_NAME, name);
            // getPoolSize is the number of threads the pool holds right now, which can differ from
            // the core size.
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_CURRENT_THREAD_COUNT, threadPoolExecutor.getPoolSize());
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_CORE_SIZE, threadPoolExecutor.getCorePoolSize());
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_MAX_THREAD_COUNT, threadPoolExecutor.getMaximumPoolSize());
            // The number of tasks waiting in the queue at this moment, not counting tasks already
            // running.
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_QUEUE_SIZE, threadPoolExecutor.getQueue().size());
            hashMap.put(ParameterMonitorConstants.THREAD_POOL_DESCRIPTION, description);
        } else {
        	log.warn("threadPool type error! [" + threadPool.getClass() + "]");
        }

        return hashMap;
    }
}
