/*
 * Lazily created singleton that posts InnerMessages, one-way, onto the public service queues
 * obtained from SharedQueueManager.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;

public class MemoryQSender {
	private static MemoryQSender sender = null;

	private CircleLinked<BlockingQueueAgent<InnerMessage>> respQueue = null;

	private MemoryQSender() {
		respQueue = SharedQueueManager.getInstance().getPublicServiceMQ();
	}

	/**
	 * Double-checked locking builds one instance on first use, fetching the queue ring then.
	 */
	public static MemoryQSender getInstance() {
		if (sender == null) {
			synchronized (MemoryQSender.class) {
				if (sender == null) {
					sender = new MemoryQSender();
				}
			}
		}
		return sender;
	}

	/**
	 * Each send adds the message to the queue agent returned by respQueue.next(). Any Throwable is
	 * printed and the message is dropped, so callers never see a failure.
	 */
	public void sendOnway(InnerMessage msg) {
	       try {
	            respQueue.next().getQueue().add(msg);
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
	}
}
