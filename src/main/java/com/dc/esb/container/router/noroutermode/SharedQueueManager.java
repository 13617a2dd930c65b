/*
 * Keeps one lazily created shared instance holding pools of BlockingQueueAgent<InnerMessage>, each
 * pool wrapped in a CircleLinked ring. Callers either take a whole ring or call a getter that
 * returns the ring's next() queue. The request, response and mailbox rings are built in the
 * constructor, sized by the "com.dc.blockingqueue.count" system property (default 10). The other
 * rings are built on first access, sized by "com.dc.protocol.mqueue.count" (default 20). Named
 * rings are kept in memoryQSet and keyed by caller-supplied names. Ring queues are backed by
 * HalfConcurrentQueue with a type code of 0 to 3, and all except named-ring queues are registered
 * with JMXServerAgent.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.router.noroutermode.console.JMXServerAgent;
import com.renribex.impls.esb.client.HalfConcurrentQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SharedQueueManager {
	/**
	 * Created only through getInstance.
	 */
	private static SharedQueueManager manager = null;

	/**
	 * 内存QueueList的HashMap
	 */
	private Map<String, CircleLinked<BlockingQueueAgent<InnerMessage>>> memoryQSet = Collections.synchronizedMap(new HashMap<String, CircleLinked<BlockingQueueAgent<InnerMessage>>>());
	/**
	 * Plain LinkedLists, created once and returned as is by getReqList and getRespList.
	 */
	private List<InnerMessage> reqList = null;
	private List<InnerMessage> respList = null;

	/**
	 * Built eagerly in the constructor, so their getters never see null.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> reqCircleLinked = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> respCircleLinked = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> mailBoxCircleLinked = null;
	/**
	 * Built on first call to getMemoryQueue.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> memoryQueueCircleLinked = null;
	//各类扩展服务内存queue
	private CircleLinked<BlockingQueueAgent<InnerMessage>> publicServiceQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> proxyServiceQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> journalServiceINQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> journalServiceOUTQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> reversalServiceQueue = null;
	/**
	 * Returned by getReversalResServiceMQ.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> reversalQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> negativereversalQueue = null;
	/**
	 * Returned by getStoreForwardMQ.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> sfQueue = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> bridage = null;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> attachQueue = null;

	private SharedQueueManager() {
		this.reqList = new LinkedList<InnerMessage>();
		this.respList = new LinkedList<InnerMessage>();
		// A non-numeric property value makes parseInt throw out of the constructor, so getInstance
		// fails. A negative value makes the array allocation below throw
		// NegativeArraySizeException.
		int sessionCount = 10;
		String tempSessionCount = System
				.getProperty("com.dc.blockingqueue.count");
		if (null != tempSessionCount)
			sessionCount = Integer.parseInt(tempSessionCount);

		BlockingQueueAgent<InnerMessage>[] queues = new BlockingQueueAgent[sessionCount];
		// Type code 0 is used for request queues, 1 for response queues and 2 for mailbox queues;
		// lazily built rings use 3.
		initQueueArray(queues, 0);
		this.reqCircleLinked = new CircleLinked<BlockingQueueAgent<InnerMessage>>(
				queues);

		queues = new BlockingQueueAgent[sessionCount];
		initQueueArray(queues, 1);
		this.respCircleLinked = new CircleLinked<BlockingQueueAgent<InnerMessage>>(
				queues);

		queues = new BlockingQueueAgent[sessionCount];
		initQueueArray(queues, 2);
		this.mailBoxCircleLinked = new CircleLinked<BlockingQueueAgent<InnerMessage>>(
				queues);

	}

	/**
	 * Fills every slot with a new agent backed by HalfConcurrentQueue(qT) and registers it under
	 * (qT, i). With the default count, the request queues register as (0,0) through (0,9). A
	 * registration failure is only printed, and the queue stays in the array.
	 */
	@SuppressWarnings("unchecked")
	private void initQueueArray(BlockingQueueAgent<InnerMessage>[] queues,
			int qT) {
		for (int i = 0; i < queues.length; i++) {
			queues[i] = new BlockingQueueAgent<InnerMessage>();
			queues[i].setQueue(new HalfConcurrentQueue(qT));

			try {
				JMXServerAgent.getInstance().regist(queues[i], qT, i);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * <p>
	 * Method name : getInstance
	 * </p>
	 * <p>
	 * Description :获取单例对象
	 * </p>
	 */
	public static SharedQueueManager getInstance() {
		// Double-checked: the second test inside the class lock stops two threads that both saw
		// null from each constructing an instance.
		if (manager == null)
			synchronized (SharedQueueManager.class) {
				if (manager == null)
					manager = new SharedQueueManager();
			}
		return manager;
	}

	/**
	 * @return the reqCircleLinked
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getReqCircleLinked() {
		return this.reqCircleLinked;
	}

	/**
	 * @return the respCircleLinked
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getRespCircleLinked() {
		return this.respCircleLinked;
	}

	/**
	 * @return the mailBoxCircleLinked
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getMailBoxCircleLinked() {
		return this.mailBoxCircleLinked;
	}

	/**
	 * @return the reqQueue
	 */
	public BlockingQueueAgent<InnerMessage> getReqQueue() {
		// Delegates to next() of the request ring instead of holding one fixed queue, so repeated
		// calls may yield different queues of the pool; getRespQueue and getMailBoxQueue follow
		// the same pattern.
		return this.reqCircleLinked.next();
	}

	/**
	 * @return the respQueue
	 */
	public BlockingQueueAgent<InnerMessage> getRespQueue() {
		return this.respCircleLinked.next();
	}

	public List<InnerMessage> getReqList() {
		return reqList;
	}

	public List<InnerMessage> getRespList() {
		return respList;
	}

	/**
	 * @return the mailBoxQueue
	 */
	public BlockingQueueAgent<InnerMessage> getMailBoxQueue() {
		return mailBoxCircleLinked.next();
	}

	public CircleLinked<BlockingQueueAgent<InnerMessage>> getMemoryQueue() {
		// Lazy construction under the class lock, the same lock used by getInstance and the other
		// lazy getters, so these initialisations serialise with one another.
		if (null == this.memoryQueueCircleLinked) {
			synchronized (SharedQueueManager.class) {
				if (null == this.memoryQueueCircleLinked) {
					// Same default and property as the named rings and createMemoryQueueList.
					int sessionCount = 20;
					String tempSessionCount = System
							.getProperty("com.dc.protocol.mqueue.count");
					if (null != tempSessionCount)
						sessionCount = Integer.parseInt(tempSessionCount);

					BlockingQueueAgent<InnerMessage>[] queues = new BlockingQueueAgent[sessionCount];
					initQueueArray(queues, 3);
					this.memoryQueueCircleLinked = new CircleLinked<BlockingQueueAgent<InnerMessage>>(
							queues);
				}
			}
		}
		return this.memoryQueueCircleLinked;
	}

	public CircleLinked<BlockingQueueAgent<InnerMessage>> getMemoryQSetWithName(
			String qName) {
		CircleLinked<BlockingQueueAgent<InnerMessage>> circleLinked = this.memoryQSet
				.get(qName);
		if (null == circleLinked) {
			// The size property is read before the lock on every miss, even when another thread
			// then turns out to have created the ring.
			int sessionCount = 20;
			String tempSessionCount = System
					.getProperty("com.dc.protocol.mqueue.count");
			if (null != tempSessionCount)
				sessionCount = Integer.parseInt(tempSessionCount);

			// Locks on this instance, unlike the other lazy getters, which lock on the class; the
			// map itself is a synchronized map and its first read does not take this lock.
			synchronized (this) {
				// another thread may have created the queue set meanwhile
				circleLinked = this.memoryQSet.get(qName);
				if (null == circleLinked) {
					BlockingQueueAgent<InnerMessage>[] queues = new BlockingQueueAgent[sessionCount];
					for (int i = 0; i < queues.length; i++) {
						queues[i] = new BlockingQueueAgent<InnerMessage>();
						// Named-ring queues carry the name and type code 3, and they are not
						// registered with JMXServerAgent, unlike the queues built by
						// initQueueArray.
						queues[i].setQueue(new HalfConcurrentQueue(qName, 3));
					}
					circleLinked = new CircleLinked<BlockingQueueAgent<InnerMessage>>(
							queues);
					// Stored while the lock is still held, so a thread waiting on the lock finds
					// this ring on its recheck and does not build a second one.
					this.memoryQSet.put(qName, circleLinked);
				}
			}
		}

		return circleLinked;
	}

	/**
	 * Creates the named ring on first use, then returns its next() queue.
	 */
	public BlockingQueueAgent<InnerMessage> getMemoryQWithName(String qName) {
		return getMemoryQSetWithName(qName).next();
	}

	/**
	 * @return the publicServiceMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getPublicServiceMQ() {
		// Each lazy getter from here on builds its own independent ring through
		// createMemoryQueueList under the class lock, so two getters never share queues.
		if (null == this.publicServiceQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.publicServiceQueue)
					this.publicServiceQueue = createMemoryQueueList();
			}
		}
		return this.publicServiceQueue;
	}

	/**
	 * @return the proxyServiceMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getProxyServiceMQ() {
		if (null == this.proxyServiceQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.proxyServiceQueue)
					this.proxyServiceQueue = createMemoryQueueList();
			}
		}
		return this.proxyServiceQueue;
	}

	/**
	 * to get attachQueue
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getAttachmentMQ() {
		if (null == this.attachQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.attachQueue)
					this.attachQueue = createMemoryQueueList();
			}
		}
		return this.attachQueue;
	}

	/**
	 * @return the journalServiceOUTMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getOUTJournalServiceMQ() {
		if (null == this.journalServiceOUTQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.journalServiceOUTQueue)
					this.journalServiceOUTQueue = createMemoryQueueList();
			}
		}
		return this.journalServiceOUTQueue;
	}

	/**
	 * @return the journalServiceINMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getINJournalServiceMQ() {
		if (null == this.journalServiceINQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.journalServiceINQueue)
					this.journalServiceINQueue = createMemoryQueueList();
			}
		}
		return this.journalServiceINQueue;
	}

	/**
	 * @return the reversalServiceMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getReversalServiceMQ() {
		if (null == this.reversalServiceQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.reversalServiceQueue)
					this.reversalServiceQueue = createMemoryQueueList();
			}
		}
		return this.reversalServiceQueue;
	}

	/**
	 * @return the storeForwardMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getStoreForwardMQ() {
		if (null == this.sfQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.sfQueue)
					this.sfQueue = createMemoryQueueList();
			}
		}
		return this.sfQueue;
	}

	/**
	 * @return the bridage
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getBridage() {
		if (null == this.bridage) {
			synchronized (SharedQueueManager.class) {
				if (null == this.bridage)
					this.bridage = createMemoryQueueList();
			}
		}
		return this.bridage;
	}

	/**
	 * @return the reversalResServiceMQ
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getReversalResServiceMQ() {
		// Although the getter is named for reversal responses, it fills the reversalQueue field;
		// reversalServiceQueue belongs to getReversalServiceMQ.
		if (null == this.reversalQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.reversalQueue)
					this.reversalQueue = createMemoryQueueList();
			}
		}
		return this.reversalQueue;
	}

	public CircleLinked<BlockingQueueAgent<InnerMessage>> getNegativereversalQueue() {
		if (null == this.negativereversalQueue) {
			synchronized (SharedQueueManager.class) {
				if (null == this.negativereversalQueue)
					this.negativereversalQueue = createMemoryQueueList();
			}
		}
		return this.negativereversalQueue;
	}

	/**
	 * Builds a new ring on every call and keeps no reference to it, so the calling getter has to
	 * store the result to reuse it.
	 */
	private CircleLinked<BlockingQueueAgent<InnerMessage>> createMemoryQueueList() {
		int sessionCount = 20;
		String tempSessionCount = System
				.getProperty("com.dc.protocol.mqueue.count");
		if (null != tempSessionCount)
			sessionCount = Integer.parseInt(tempSessionCount);
		BlockingQueueAgent<InnerMessage>[] queues = new BlockingQueueAgent[sessionCount];
		initQueueArray(queues, 3);
		return new CircleLinked<BlockingQueueAgent<InnerMessage>>(queues);
	}

}
