package com.dc.esb.container.protocol.jms.util;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * A pooled MQ session with its producer, consumer and receive queue.
 */
public class MQContext {

	/**
	 * Holds the generic javax.jms types, not the queue-specific ones that JMSContext holds.
	 */
	private Session session;
	private MessageProducer messageProducer;
	private MessageConsumer messageConsumer;
	private Queue rQueue;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public MessageProducer getMessageProducer() {
		return messageProducer;
	}

	public void setMessageProducer(MessageProducer messageProducer) {
		this.messageProducer = messageProducer;
	}

	public MessageConsumer getMessageConsumer() {
		return messageConsumer;
	}

	public void setMessageConsumer(MessageConsumer messageConsumer) {
		this.messageConsumer = messageConsumer;
	}

	public Queue getRQueue() {
		return rQueue;
	}

	public void setRQueue(Queue rQueue) {
		this.rQueue = rQueue;
	}

	/**
	 * Closes the producer and consumer before their session, and skips any that are null. A
	 * JMSException is printed and skips every close after it.
	 */
	public void close() {
		try {
			if (messageProducer != null) {
				messageProducer.close();
			}
			if (messageConsumer != null) {
				messageConsumer.close();
			}
			if (session != null) {
				session.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

}
