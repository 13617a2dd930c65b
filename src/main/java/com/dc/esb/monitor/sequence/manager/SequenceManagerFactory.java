/*
 * Lazily built singleton that keeps one SequenceManager per sequence name. Building it loads every
 * stored sequence into the pool. A name missing from the pool is looked up once more and added if
 * found. Each request returns a new SequenceManagerProxy that joins the shared manager with the
 * given handler, so handlers are per caller while sequence access is shared.
 */
package com.dc.esb.monitor.sequence.manager;

import com.dc.esb.monitor.impls.beans.Sequence;
import com.dc.esb.monitor.impls.service.SequenceSvc;
import com.dc.esb.monitor.sequence.handler.DefaultSequenceHandler;
import com.dc.esb.monitor.sequence.handler.ISequenceHandler;

import java.util.HashMap;
import java.util.List;

public class SequenceManagerFactory {

	private HashMap<String, ISequenceManager> pool;
	private static SequenceManagerFactory factory;

	private SequenceManagerFactory() {
		super();
		pool = new HashMap<String, ISequenceManager>();
		this.load();
	}

	/**
	 * Class-level locking ensures only one instance is built, even when first calls overlap.
	 */
	public synchronized static SequenceManagerFactory getInstance() {
		if (factory == null)
			factory = new SequenceManagerFactory();
		return factory;
	}

	public synchronized ISequenceManager getSequenceManager(String name, ISequenceHandler handler) {
		// The pool is a plain HashMap, so it is read and written here under the instance lock.
		ISequenceManager manager = pool.get(name);
		if (manager == null) {
			SequenceSvc querySvc = new SequenceSvc();
			Sequence q = querySvc.getSequence(name);
			// An unknown name returns null rather than a proxy, and nothing is cached for it.
			if (q == null) {
				return null;
			}
			pool.put(q.getName(), new SequenceManager(q));
			manager = pool.get(name);
		}
		// A fresh proxy per call means different handlers for the same name never affect each
		// other.
		SequenceManagerProxy proxy = new SequenceManagerProxy();
		proxy.setHandler(handler);
		proxy.setManager(manager);

		return proxy;
	}

	/**
	 * The default handler returns values unchanged.
	 */
	public ISequenceManager getSequenceManager(String name) {
		return getSequenceManager(name, new DefaultSequenceHandler());
	}

	private void load() {
		SequenceSvc querySvc = new SequenceSvc();
		// Runs from the constructor, so the first getInstance call performs this query for all
		// sequences.
		List<Sequence> qList = querySvc.getAllSequence(null);
		for (Sequence q : qList)
			pool.put(q.getName(), new SequenceManager(q));
	}
}
