/*
 * Step that calls a target service identified by uri, passing its params, returns and
 * nextServiceId settings to the engine's invoker. In thread-call mode it processes a deep copy,
 * queues it through QueueManager and lets the caller continue at the next index. Otherwise it
 * hands the message to the invoker together with the next index and returns -1.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.QueueManager;
import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 表示to节点
 */
public class ToProcess extends BaseProcess {

	protected int nextCount = 1;

	protected int currentIndex = -1;

	protected String uri;

	private String returns = "";

	private String params = "";

	private String nextServiceId;

	private boolean threadCall = false;

	private boolean exceptionContinue = false;

	public ToProcess(String id, int currentIndex, String uri) {
		this.id = id;
		this.currentIndex = currentIndex;
		this.uri = uri;
	}

	public ToProcess(String id, int nextCount, int currentIndex, String uri) {
		this.id = id;
		this.nextCount = nextCount;
		this.currentIndex = currentIndex;
		this.uri = uri;
	}

	/**
	 * Fixed pool of 20 threads in their own group, named with the pool prefix plus a running
	 * counter; each ToProcess instance builds its own pool.
	 */
	ExecutorService es = Executors.newFixedThreadPool(20, new ThreadFactory() {
		ThreadGroup tg = new ThreadGroup("pool-ProxyService-ToProcess");
		int count = 0;

		public Thread newThread(Runnable r) {
			return new Thread(tg, r, "pool-ProxyService-ToProcess" + count++);
		}
	});

	public long process(final ExchangeMessage exchangeMessage) {
		// A stopped message, or one already carrying an exception, is passed over without calling
		// the service.
		if (exchangeMessage.isStop() || exchangeMessage.getException() != null) {
			return -1;
		} else {
			if (isThreadCall()) {
				// 产生新消息，将新消息放入队列
				ExchangeMessage newExchangeMessage = exchangeMessage
						.deepCopy();
				// Only the copy is processed, so the caller's message is left as it was by this
				// call.
				newExchangeMessage = ProxyServiceEngin
						.getInvoke()
						.dataProcess(newExchangeMessage, 0, id, uri, params,
								returns, nextServiceId, currentIndex);
				QueueManager.addExchange(newExchangeMessage);
				// Next step index; for example, currentIndex 2 and nextCount 1 give 3.
				return currentIndex + nextCount;
			} else {
				// The invoker receives the continuation index itself; returning -1 keeps the
				// caller from advancing the same message a second time.
				ProxyServiceEngin
						.getInvoke()
						.invoke(exchangeMessage,
								currentIndex + nextCount, id, uri, params,
								returns, nextServiceId, currentIndex);
				return -1;
			}
		}
	}

	public int getType() {
		return 5;
	}

	@Override
	public int getLength() {
		return 0;
	}

	public String getReturns() {
		return returns;
	}

	public void setReturns(String returns) {
		this.returns = returns;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getNextServiceId() {
		return nextServiceId;
	}

	public void setNextServiceId(String nextServiceId) {
		this.nextServiceId = nextServiceId;
	}

	public boolean isThreadCall() {
		return threadCall;
	}

	public void setThreadCall(boolean threadCall) {
		this.threadCall = threadCall;
	}

	public boolean isExceptionContinue() {
		return exceptionContinue;
	}

	public void setExceptionContinue(boolean exceptionContinue) {
		this.exceptionContinue = exceptionContinue;
	}

	@Override
	public String toString() {
		return "to_" + id + "_nextCount:" + nextCount + "_currentIndex:"
				+ currentIndex + "returns:" + returns;
	}
}
