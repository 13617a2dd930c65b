/*
 * Provides the adaptor frame for the dual-mode container. It runs each incoming context on a fixed
 * thread pool, sized from ContainerConfig, using a synchronous or asynchronous runnable chosen by
 * mode. New contexts come from the sclite context pool. stopFrame shuts the pool down and
 * startFrame rebuilds it.
 */
package com.dc.esb.dualasyn.impls;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFlow;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ScliteFactory;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class DualAdaptorFrame implements IAdaptorFrame {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(DualAdaptorFrame.class);
	/**
	 * Defaults to 200 and is replaced only by a configured size above zero.
	 */
	private int threadCount = 200;
	protected Executor executor = null;

	public DualAdaptorFrame(){
		int size = ContainerConfig.getInstance().getThreadSize();
		if (size > 0) {
			threadCount = size;
		}
		// Threads share one group and are named with a counter, for example
		// pool-DualAdaptorFrame0, pool-DualAdaptorFrame1 and so on.
		executor = Executors.newFixedThreadPool(threadCount,
				new ThreadFactory() {
					ThreadGroup tg = new ThreadGroup("pool-DualAdaptorFrame");
					int count = 0;
					@Override
					public Thread newThread(Runnable r) {
						return new Thread(tg, r, "pool-DualAdaptorFrame"
								+ count++);
					}
				});
	}
	
	@Override
	public IBaseContext createCachedContext() {
		return null;
	}

	@Override
	public IBaseContext createContext() {
		return ScliteFactory.getContextPool().create();
	}

	@Override
	public HashMap<String, IAdaptorFlow> getAdaptorFlow() {
		return null;
	}

	@Override
	public IInterceptor getAfterInterceptor() {
		return null;
	}

	@Override
	public IInterceptor getBeforeInterceptor() {
		return null;
	}

	@Override
	public IInterceptor getErrorInterceptor() {
		return null;
	}

	@Override
	public int getThreadCount() {
		return 0;
	}

	/**
	 * 按模式交给线程池处理
	 * @param context
	 * @param data 数据
	 * @param mode 模式
	 * @return 始终为true
	 */
	@Override
	public boolean incomming(IBaseContext context, IServiceDataObject data,
			int mode) {
		// The mode is recorded on the context before it is handed to a worker thread.
		context.setLocalizedValue("mode", mode);
		
		// Mode 0 runs SynDualFrameRunnable and mode 1 runs AsynDualFrameRunnable; any other mode
		// queues nothing but still returns true.
		switch (mode) {
		case 0:{
			executor.execute(new SynDualFrameRunnable(context));
			break;
		}
		case 1:{
			executor.execute(new AsynDualFrameRunnable(context));
			break;
		}
		default:
			break;
		}
		
		return true;
	}

	@Override
	public IBaseContext recoverContext(String serial) {
		return null;
	}

	@Override
	public void setAdaptorFlow(String name, IAdaptorFlow flow) {
	}

	@Override
	public void setAfterInterceptor(IInterceptor examer) {
	}

	@Override
	public void setBeforeInterceptor(IInterceptor examer) {
	}

	@Override
	public void setErrorInterceptor(IInterceptor examer) {
	}

	@Override
	public void setThreadCount(int count) {
	}

	@Override
	public void startFrame() {
		// The pool is rebuilt only after a shutdown, reusing the old thread factory so thread
		// numbering continues.
		if (executor instanceof ThreadPoolExecutor
				&& ((ThreadPoolExecutor) executor).isShutdown()) {
			executor = Executors.newFixedThreadPool(threadCount,
					((ThreadPoolExecutor) executor).getThreadFactory());
		}
	}

	@Override
	public void stopFrame() {
		// shutdown lets already queued contexts finish but rejects new ones until startFrame runs.
		if (executor instanceof ExecutorService) {
			((ExecutorService) executor).shutdown();
		}
	}
}
