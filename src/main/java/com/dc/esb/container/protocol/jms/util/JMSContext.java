package com.dc.esb.container.protocol.jms.util;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * A pooled JMS session with its sender, receiver and receive queue.
 */
public class JMSContext {

	private QueueSession session;
	private QueueSender queueSender;
	private QueueReceiver queueReceiver;
	private Queue rQueue;
	private boolean isinit;

	public QueueSession getSession() {
		return session;
	}

	public void setSession(QueueSession session) {
		this.session = session;
	}

	public QueueSender getQueueSender() {
		return queueSender;
	}

	public void setQueueSender(QueueSender queueSender) {
		this.queueSender = queueSender;
	}

	public QueueReceiver getQueueReceiver() {
		return queueReceiver;
	}

	public void setQueueReceiver(QueueReceiver queueReceiver) {
		this.queueReceiver = queueReceiver;
	}

	public Queue getRQueue() {
		return rQueue;
	}

	public void setRQueue(Queue rQueue) {
		this.rQueue = rQueue;
	}

	/**
	 * The isinit flag is only stored here; nothing in this class sets or reads it.
	 */
	public boolean isIsinit() {
		return isinit;
	}

	public void setIsinit(boolean isinit) {
		this.isinit = isinit;
	}

	/**
	 * Closes the sender and receiver before the session that created them, and skips any that are
	 * null. A JMSException from one close is printed and ends the method, so the closes after it
	 * do not run.
	 */
	public void close() {
		try {
			if (queueSender != null) {
				queueSender.close();
			}
			if (queueReceiver != null) {
				queueReceiver.close();
			}
			if (session != null) {
				session.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

}
