/*
 * Keeps a process-wide pool of MQ JMS contexts per key in blocking queues, so each context serves
 * one caller at a time. create fills a key's queue with max contexts built on one MQDataSource;
 * get takes one, waiting while none is free; release puts it back. destroy and destroyAll drain
 * queues and close what they drain. For a key create never stored, get returns null and release
 * drops the context.
 */
package com.dc.esb.container.protocol.jms.util;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.NamingException;

public class MQSessionPool {

	private static MQSessionPool mqSessionPool = null;
	/**
	 * The queues have no capacity bound, so put never waits, and a context released twice is
	 * queued twice.
	 */
	private ConcurrentHashMap<String, LinkedBlockingQueue<MQContext>> pooldata = null;

	public static synchronized MQSessionPool getInstance() {
		if (mqSessionPool == null) {
			mqSessionPool = new MQSessionPool();
		}
		return mqSessionPool;
	}

	private MQSessionPool() {
		pooldata = new ConcurrentHashMap<String, LinkedBlockingQueue<MQContext>>();
	}

	/**
	 * 创建MQSession池
	 * 
	 * @param mqDataSource
	 * @param max
	 * @param key
	 * @param sendQueue
	 * @param receiveQueue
	 * @param selector
	 */
	public void create(MQDataSource mqDataSource, int max, String key,
			String sendQueue, String receiveQueue, String selector) {

		// A null key builds nothing and stores nothing.
		if (null != key) {
			LinkedBlockingQueue<MQContext> cahcedata = new LinkedBlockingQueue<MQContext>();
			// A context that fails to build throws, so no context without a session is queued.
			for (int i = 0; i < max; i++) {
				MQContext newjmsContext = this.createMQContext(mqDataSource,
						sendQueue, receiveQueue, selector);
				try {
					cahcedata.put(newjmsContext);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A repeated key replaces the earlier queue.
			pooldata.put(key, cahcedata);
		}

	}

	/**
	 * 按key从Session池取出MQContext对象，如果池内session全部被取完，则阻塞，直到有session被释放
	 * 
	 * @param key
	 * @return
	 */
	public MQContext get(String key) {

		MQContext mqContext = null;
		if (pooldata.containsKey(key)) {
			LinkedBlockingQueue<MQContext> linkedQueue = pooldata.get(key);
			try {
				// Waits until a context is released; if the thread is interrupted, the stack trace
				// is printed and null is returned.
				mqContext = linkedQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		return mqContext;
	}

	/**
	 * 创建MQContext对象
	 * 
	 * @param mqDataSource
	 * @param sendQueue
	 * @param receiveQueue
	 * @param selector
	 * @return
	 */
	private MQContext createMQContext(MQDataSource mqDataSource,
			String sendQueue, String receiveQueue, String selector) {
		// Each context gets its own session on the data source's shared connection. For the
		// receive side only the queue is stored; no consumer is created.
		MQContext mqContext = new MQContext();
		try {
			Session session = mqDataSource.createSession();
			mqContext.setSession(session);
			if (null != sendQueue) {
				Queue queue = (Queue) mqDataSource.lookUp(sendQueue);
				if (null == queue) {
					queue = session.createQueue(sendQueue);
				}
				MessageProducer producer = session.createProducer(queue);
				// Non-persistent delivery: the provider does not keep these messages across its
				// own restart.
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				mqContext.setMessageProducer(producer);
			}
			if (null != receiveQueue) {

				Queue queue = (Queue) mqDataSource.lookUp(receiveQueue);

				if (null == queue) {
					queue = session.createQueue(receiveQueue);
				}

				MessageConsumer consumer = null;
				mqContext.setMessageConsumer(consumer);
				mqContext.setRQueue(queue);
			}
		} catch (NamingException e) {
			throw new IllegalStateException(e);
		} catch (JMSException e) {
			throw new IllegalStateException(e);
		}

		return mqContext;
	}

	/**
	 * 将MQContext对象返回到Session池中
	 * 
	 * @param key
	 * @param mqContext
	 */
	public void release(String key, MQContext mqContext) {

		LinkedBlockingQueue<MQContext> linkedQueue = null;
		// A null context or a key create never stored is ignored.
		if (null != mqContext) {
			if (pooldata.containsKey(key)) {
				linkedQueue = pooldata.get(key);
				try {
					linkedQueue.put(mqContext);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * 将Session池中的所有Session对象关闭
	 */
	public void destroyAll() {
		// Contexts currently taken by callers are not closed. Keys stay in the map, so a later get
		// on a drained key waits for a release.
		Set set = pooldata.keySet();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			LinkedBlockingQueue<MQContext> cahcedata = pooldata.get(key);
			MQContext mqContext = null;
			while ((mqContext = cahcedata.poll()) != null) {
				mqContext.close();
			}

		}

	}

	/**
	 * 按key将Session池中的Session对象关闭
	 * 
	 * @param key
	 */
	public void destroy(String key) {
		// Same as destroyAll but for one key; a null or unknown key does nothing.
		if (key != null) {
			if (pooldata.containsKey(key)) {
				LinkedBlockingQueue<MQContext> cachedata = pooldata.get(key);
				MQContext mqContext = null;
				while ((mqContext = cachedata.poll()) != null) {
					mqContext.close();
				}

			}

		}

	}

}
