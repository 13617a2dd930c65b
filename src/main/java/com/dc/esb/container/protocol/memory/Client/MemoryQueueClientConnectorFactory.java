/*
 * Returns one shared SynMemoryQueueClientConnector per integer type and caches each in a static
 * map keyed by the type's decimal text. getInstance creates the single factory lazily with a
 * check, a class lock and a second check; getConnect then reuses or builds a connector under that
 * same class lock.
 */
package com.dc.esb.container.protocol.memory.Client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryQueueClientConnectorFactory {
	private static Map<String, SynMemoryQueueClientConnector> map = new ConcurrentHashMap<String, SynMemoryQueueClientConnector>();
	private static MemoryQueueClientConnectorFactory factory = null;

	public static MemoryQueueClientConnectorFactory getInstance() {
		if (factory == null) {
			synchronized (MemoryQueueClientConnectorFactory.class) {
				if (factory == null) {
					factory = new MemoryQueueClientConnectorFactory();
				}
			}
		}
		return factory;
	}

	/**
	 * Example: getConnect(1) stores its connector under "1", so every later getConnect(1) returns
	 * that same connector and its listener threads.
	 */
	public SynMemoryQueueClientConnector getConnect(int type) {
		String typestr = Integer.toString(type);
		// The check and the put run under one lock, so only one connector is built per type.
		synchronized (MemoryQueueClientConnectorFactory.class) {
			if (map.containsKey(typestr)) {
				return map.get(typestr);
			} else {
				SynMemoryQueueClientConnector connector = new SynMemoryQueueClientConnector(
						type);
				map.put(typestr, connector);
				return connector;
			}
		}
	}
}
