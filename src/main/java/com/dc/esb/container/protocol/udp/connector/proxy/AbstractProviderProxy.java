/*
 * Shared base for the UDP proxies. It stores the owning connector, whose config subclasses read,
 * along with a started flag, an optional receive-loop runner and the work-mode handler that
 * subclasses create in start. Subclasses implement start, stop, send and receive on top of this
 * state.
 */
package com.dc.esb.container.protocol.udp.connector.proxy;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.udp.connector.workmode.WorkModeHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 抽象传输代理器，主要完成监听及接受响应工作
 */
public abstract class AbstractProviderProxy implements

ConnectorProxy {

	/**
	 * Each proxy gets its own single-thread executor. Inside the anonymous factory,
	 * this.getClass() is the factory's anonymous class, so threads are named after it and numbered
	 * from 0 within one thread group.
	 */
	protected ExecutorService single = Executors.newSingleThreadExecutor(new ThreadFactory() {
		String poolName = "pool-" + this.getClass().getName();
		ThreadGroup tg = new ThreadGroup(poolName);
		int count = 0;

		public Thread newThread(Runnable r) {
			return new Thread(tg, r, poolName + count++);
		}

	});

	protected IConnector connector;

	/**
	 * Atomic so a started state set on one thread is seen by callers on other threads.
	 */
	protected AtomicBoolean isStarted = new AtomicBoolean(false);

	protected ControlRunnable runner;

	protected WorkModeHandler handler;

	protected AbstractProviderProxy(IConnector connector) {
		this.connector = connector;
	}

	public IConnector getConnector() {
		return connector;
	}

	public AtomicBoolean getIsStarted() {
		return isStarted;
	}

	protected void setIsStarted(boolean isStarted) {
		this.isStarted.set(isStarted);
	}

	public ControlRunnable getRunner() {
		return runner;
	}

	public WorkModeHandler getHandler() {
		return handler;
	}

	public boolean isStarted() {
		return getIsStarted().get();
	}

	/**
	 * A Runnable whose loop can be ended from another thread through stop.
	 */
	protected static interface ControlRunnable extends Runnable {
		void stop();
	}
}
