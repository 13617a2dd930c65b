/*
 * Turns asynchronous in-memory queues into blocking request/response calls. Requests are put on a
 * queue taken from the shared public service queues, and listener threads take replies from the
 * response queues that the connector type selects. send registers a per-call lock under the
 * request's UniqueFlowNo, enqueues the request and waits up to the configured timeout. A listener
 * that takes a reply with the same UniqueFlowNo stores it in receiveMap and wakes the waiter.
 * Listeners start in the constructor and are stopped through stop.
 */
package com.dc.esb.container.protocol.memory.Client;

import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.renribex.impls.esb.ESBConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SynMemoryQueueClientConnector {
	private CircleLinked<BlockingQueueAgent<InnerMessage>> reqMQ;
	private CircleLinked<BlockingQueueAgent<InnerMessage>> respMQ;

	private QueueListener[] listenerThreads;
	/**
	 * Replies waiting to be picked up by send, keyed by UniqueFlowNo; send removes its entry once
	 * it wakes.
	 */
	private ConcurrentHashMap<String, InnerMessage> receiveMap = new ConcurrentHashMap<String, InnerMessage>();
	/**
	 * Monitor for each pending send, keyed by UniqueFlowNo; a listener only delivers a reply whose
	 * key is still present here.
	 */
	private ConcurrentHashMap<String, byte[]> synLockMap = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Wait limit for send in milliseconds, read from the proxyserviceTimeOut setting with 10000 as
	 * the default.
	 */
	private int timeout = Integer.parseInt(ESBConfig.getConfig().getProperty(
			"proxyserviceTimeOut", "10000"));

	/**
	 * The type picks the response queue group: 1 proxy, 2 outbound journal, 3 reversal, 4 inbound
	 * journal, 5 store-forward, 7 reversal response, 8 negative reversal; any other value leaves
	 * respMQ null and starts no listeners.
	 */
	public SynMemoryQueueClientConnector(int type) {
		reqMQ = SharedQueueManager.getInstance().getPublicServiceMQ();
		switch (type) {
		case 1:
			respMQ = SharedQueueManager.getInstance().getProxyServiceMQ();
			break;
		case 2:
			respMQ = SharedQueueManager.getInstance()
					.getOUTJournalServiceMQ();
			break;
		case 3:
			respMQ = SharedQueueManager.getInstance()
					.getReversalServiceMQ();
			break;
		case 4:
			respMQ = SharedQueueManager.getInstance()
					.getINJournalServiceMQ();
			break;
		case 5:
			respMQ = SharedQueueManager.getInstance().getStoreForwardMQ();
			break;
		case 7:
			respMQ = SharedQueueManager.getInstance().getReversalResServiceMQ();
			break;
		case 8:
			respMQ = SharedQueueManager.getInstance().getNegativereversalQueue();
			break;
		}

		if (respMQ != null) {
			startMemoryQueueListener();
		}
	}

	public void sendOneWay(InnerMessage innerMessageReq) throws Throwable {
		BlockingQueueAgent<InnerMessage> queue = reqMQ.next();
		queue.getQueue().add(innerMessageReq);
	}

	public InnerMessage send(InnerMessage innerMessageReq) throws Throwable {
		BlockingQueueAgent<InnerMessage> queue = reqMQ.next();
		Map<String, PropertyBean> delocalized = innerMessageReq
				.getDelocalized();
		// The request must carry a UniqueFlowNo entry, and the reply is matched on that same
		// value.
		String UniqueFlowNo = delocalized.get("UniqueFlowNo")
				.getValue();
		// A new zero-length array per call acts only as this call's monitor, so a notify on it
		// wakes this caller alone.
		byte[] lock = new byte[0];
		synLockMap.put(UniqueFlowNo, lock);
		InnerMessage innerMessageResp = null;
		synchronized (lock) {
			// The request is enqueued while the lock is held, and a listener needs that same lock
			// to notify, so no reply can be signalled before wait starts.
			queue.getQueue().add(innerMessageReq);
			// Returns after a notify or after timeout milliseconds, whichever comes first.
			lock.wait(this.timeout);
			// drop the lock entry if no response arrived before the timeout
			synLockMap.remove(UniqueFlowNo);
			// If no reply arrived before the timeout, receiveMap has no entry for this flow
			// number, so send returns null.
			innerMessageResp = receiveMap.remove(UniqueFlowNo);
		}
		return innerMessageResp;
	}

	public void stop() {
		// Counts with respMQ.getSize(), which matches the number of listeners
		// startMemoryQueueListener created.
		int qCount = this.respMQ.getSize();
		for (int i = 0; i < qCount; i++)
			this.listenerThreads[i].stopListense();
	}

	/**
	 * Creates one listener per response queue; calling next() qCount times hands each listener its
	 * own queue from respMQ.
	 */
	private void startMemoryQueueListener() {
		int qCount = this.respMQ.getSize();
		this.listenerThreads = new QueueListener[qCount];
		for (int i = 0; i < qCount; i++) {
			BlockingQueueAgent<InnerMessage> queue = respMQ.next();
			this.listenerThreads[i] = new QueueListener(queue);
			new Thread(this.listenerThreads[i]).start();
		}
	}

	class QueueListener extends Thread {
		private boolean started = true;
		private BlockingQueueAgent<InnerMessage> queue;

		public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
			this.queue = queue;
		}

		/**
		 * Clears the flag that each loop pass checks, so the listener ends after its current pass.
		 */
		public void stopListense() {
			this.started = false;
			interrupt();
		}

		public void run() {
			while (this.started) {
				try {
					// Any failure while taking or matching a message is printed by the catch
					// below, and the loop continues.
					InnerMessage innerMsg = (InnerMessage) this.queue
							.getQueue().remove();
					if (innerMsg != null) {
						Map<String, PropertyBean> delocalized = innerMsg
								.getDelocalized();
						String UniqueFlowNo = delocalized
								.get("UniqueFlowNo").getValue();
						if (UniqueFlowNo != null) {
							// Removing the entry claims the waiting send; a reply with no entry,
							// because the wait already timed out or the request was never sent
							// here, is discarded.
							byte[] lock = synLockMap
									.remove(UniqueFlowNo);
							if (lock != null)
								synchronized (lock) {
									// The reply is stored before notify, so send finds it in
									// receiveMap as soon as it gets the lock back.
									receiveMap.put(UniqueFlowNo, innerMsg);
									lock.notify();
								}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
