/*
 * Keeps a process-wide registry of named thread pools so they can be reported on together. Each
 * create method builds one kind of executor, wraps it in a ThreadPoolInfo with its name and
 * description, stores that under the name in a shared static map, and hands the executor back to
 * the caller. getAllThreadPoolStatus later walks that map and collects one status map per
 * registered pool.
 */
package com.dc.esb.container.parametermonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private ThreadPoolManager(){}
    
    /**
     * Created eagerly when the class loads, so getInstance returns this object without building a
     * new one.
     */
    private static ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * Static and concurrent, so pools registered from any thread land in one registry. The key is
     * the pool name.
     */
    private static ConcurrentHashMap<String, ThreadPoolInfo> threadPoolMap
        = new ConcurrentHashMap<String, ThreadPoolInfo>();
   
    /**
     * The null branch runs only if instance has been cleared; otherwise this returns the object
     * built at class load.
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (null == instance) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }
    
    /**
     * Registering under a name already in the map replaces the earlier entry. The replaced
     * executor is not shut down here and drops out of status reports.
     */
    public ExecutorService createFixedThreadPool(int corePoolSize, String poolName, String desStr) {
        ExecutorService executor = Executors.newFixedThreadPool(corePoolSize);
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStr, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }
    
    /**
     * Registers exactly like the other factories, but the caller gets the scheduled pool typed
     * only as ExecutorService.
     */
    public ExecutorService createScheduledThreadPool(int corePoolSize, String poolName, String desStr) {
        ExecutorService executor = Executors.newScheduledThreadPool(corePoolSize);
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStr, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }
    
    public ExecutorService createCachedThreadPool(String poolName, String desStr) {
        ExecutorService executor = Executors.newCachedThreadPool();
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStr, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }

    /**
     * The executor is built from the caller's arguments and uses the default rejection handler.
     */
    public ThreadPoolExecutor createThreadPoolExecutor(String poolName, String desStr, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit ,workQueue);
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStr, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }
    
    public ThreadPoolExecutor createThreadPoolExecutor(String poolName, String desStr, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit ,workQueue, handler);
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStr, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }
    
    /**
     * Same registration as createScheduledThreadPool, but it returns the concrete
     * ScheduledThreadPoolExecutor type, so callers can schedule tasks without a cast.
     */
    public ScheduledThreadPoolExecutor creatScheduledThreadPool(String poolName, String desStrint, int corePoolSize) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize);
        ThreadPoolInfo poolInfo = new ThreadPoolInfo(poolName, desStrint, executor);
        threadPoolMap.put(poolName, poolInfo);
        return executor;
    }

    /**
     * Builds a new list on each call from the map's weakly consistent iteration. Pools added or
     * replaced during the walk may or may not appear, and the order follows the map, not the order
     * of creation.
     */
    public List<Map<String, Object>> getAllThreadPoolStatus() {
        List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
        for (Map.Entry<String, ThreadPoolInfo> entry : threadPoolMap.entrySet()) {
            result.add(entry.getValue().getPoolStatus());
        }
        return result;
    }
    
    /*
     * 测试
     */
    public static void main(String[] args) {
        ThreadPoolManager manager = ThreadPoolManager.getInstance();
        // Registers a scheduled pool with 1000 core threads under the name "test" and prints the
        // runtime class of the returned executor.
        ExecutorService executor = manager.createScheduledThreadPool(1000, "test", "test");
        System.out.println(executor.getClass());
    }
}
