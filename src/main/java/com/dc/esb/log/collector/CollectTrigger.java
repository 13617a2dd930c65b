/*
 * Runs one log collection per call. Each execute builds a LogCollectService from this trigger's
 * directories, collect mode and analysis mode plus the caller's conditions, initialises it, and
 * runs it on a pool that every trigger shares, blocking until it finishes or an hour passes.
 */
package com.dc.esb.log.collector;

import com.dc.esb.container.util.concurrent.DirectlyRunExecutionHandler;
import com.dc.esb.log.collector.enu.AnalysisMode;
import com.dc.esb.log.collector.service.LogCollectService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CollectTrigger {
	/**
	 * Threads are named pool-Log-CollectTrigger0, pool-Log-CollectTrigger1 and so on.
	 */
	private static ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
			Integer.MAX_VALUE, new ThreadFactory() {
				ThreadGroup tg = new ThreadGroup("pool-Log-CollectTrigger");
				int count = 0;

				public Thread newThread(Runnable r) {
					return new Thread(tg, r,
							tg.getName() + (count++));
				}
			}, new DirectlyRunExecutionHandler(0));

	static {
		// Because core threads may time out, idle threads end after 60 seconds despite the very
		// large core size.
		pool.setKeepAliveTime(60, TimeUnit.SECONDS);
		pool.allowCoreThreadTimeOut(true);
	}
	
	private List<String> dirPath;
	private com.dc.esb.log.collector.enu.CollectMode collectMode;
	private AnalysisMode analysisMode;
	
	public CollectTrigger(List<String> dirPath, com.dc.esb.log.collector.enu.CollectMode collectMode, AnalysisMode analysisMode) {
		this.dirPath = dirPath;
		this.collectMode = collectMode;
		this.analysisMode = analysisMode;
	}

	/**
	 * The pool is static, so this stops it for every trigger, not only this one.
	 */
	public void shutdown(){
		if(!pool.isShutdown()){
			pool.shutdown();
		}
	}
	
	public Object execute(Map conditions, boolean isLocal){
		LogCollectService service = new LogCollectService(dirPath, collectMode, analysisMode, conditions, isLocal);
		service.init();
		Object result = null;
		try {
			// Waits at most 3600 seconds; a timeout or failure is printed and null is returned.
			result = pool.submit(service).get(3600, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public List<String> getDirPath() {
		return dirPath;
	}

	public void setDirPath(List<String> dirPath) {
		this.dirPath = dirPath;
	}
	
}
