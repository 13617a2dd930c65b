/*
 * Hands each thread its own TransactionManager through a lazily created singleton, so each
 * thread's calls see only its own transaction stack.
 */
package com.dc.esb.monitor.transaction;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class TransactionManagerFactory {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			TransactionManagerFactory.class);
	/**
	 * initialValue runs on a thread's first get and creates that thread's manager.
	 */
	private ThreadLocal<TransactionManager> trans = new ThreadLocal<TransactionManager>() {
		protected TransactionManager initialValue() {
			return new TransactionManager();
		}
	};
	private static TransactionManagerFactory pool;

	private TransactionManagerFactory() {

	}

	public static synchronized TransactionManagerFactory getInstance() {
		if (pool == null) {
			pool = new TransactionManagerFactory();
		}
		return pool;
	}

	public TransactionManager getTransactionManager() {
		return trans.get();
	}
}
