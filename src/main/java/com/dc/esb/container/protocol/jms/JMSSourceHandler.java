/*
 * Sets up the container's JMS endpoints over three transports: MQ (MQDataSource/MQSessionPool),
 * plain JMS queues (JMSDataSource/JMSSessionPool) and a MOM client (MOMDataSource/MOMSessionPool).
 * Each transport has methods that build a sender pool, a receiver pool, or a set of registered
 * listeners. Every method picks a JMSBaseConfig from the protocol config by side and direction,
 * and builds a data source from it. It then asks the transport's singleton pool to create
 * bc.getSessioncount() sessions under the given key, and for listeners attaches one listener to
 * each session taken back from the pool by that key.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jms.client.MOMClientListener;
import com.dc.esb.container.protocol.jms.client.WLClientListener;
import com.dc.esb.container.protocol.jms.server.MOMServerListener;
import com.dc.esb.container.protocol.jms.server.WLServerListener;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.protocol.jms.util.MOMContext;
import com.dc.esb.container.protocol.jms.util.MOMDataSource;
import com.dc.esb.container.protocol.jms.util.MOMSessionPool;
import com.dc.esb.container.protocol.jms.util.MQDataSource;
import com.dc.esb.container.protocol.jms.util.MQSessionPool;
import com.dc.esb.container.protocol.jms.util.QueueNotExist;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

public class JMSSourceHandler {
	private static final MyLog log = MyLogHelper
			.getFactory().getLog(JMSSourceHandler.class);

	public static MQDataSource createMQReceiverSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector)
			throws JMSException, NamingException {
		// Receiver variant: on the client side the response config is read and the queue goes into
		// the pool's receiving slot.
		return createMQSessionPool(config, queue, key, selector, false);
	}

	public static MQDataSource createMQSenderSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector)
			throws JMSException, NamingException {
		return createMQSessionPool(config, queue, key, selector,true);
	}

	/**
	 * Shared body of the two MQ pool methods; isSender decides both the config and the queue slot.
	 */
	private static MQDataSource createMQSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector,boolean isSender)
			throws JMSException, NamingException {
		// The server side always uses the response config, for sending and receiving alike, while
		// the client sends on the request config and receives on the response config. For example,
		// client with isSender=true resolves to getReqConfig().
		JMSBaseConfig bc = null;
		if (config.getServerSide()) {
			bc = config.getRespConfig();
		} else {
			bc = isSender?config.getReqConfig():config.getRespConfig();
		}
		
		Properties properties = bc.getJMSProperties();
		String connectionFactory = bc.getConnectionFactory();
		MQDataSource mqDataSource = new MQDataSource(properties,
		connectionFactory);
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("创建SessionPool ......");
			// The LIKE form only shows the selector in the log; the selector itself is handed to
			// the pool unchanged.
			log.debug("Selector = "
					+ (selector == null ? null
							: ("JMSCorrelationID like '" + selector + "%'")));
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		// The queue fills the sending slot for senders and the receiving slot for receivers, the
		// other slot being null; all sessions are stored under key, so a repeated key reaches the
		// same singleton pool entry.
		MQSessionPool.getInstance().create(
				mqDataSource,
				bc.getSessioncount(), key, isSender ? queue : null,
				isSender ? null : queue, selector);
		// The connection is started only after the pool is filled, since JMS delivers nothing to
		// consumers on a stopped connection.
		mqDataSource.getConnection().start();
		return mqDataSource;
	}

	public static MQDataSource registerMQListener(IConnector connector,
			JMSProtocolConfig config, String queue, String key, String selector)
			throws NamingException, JMSException {
		// A null listener selects the default path, which builds the WL server or client
		// listeners.
		return registerMQListener(connector, config, queue, key,selector, null);
	}

	public static MQDataSource registerMQListener(IConnector connector,
			JMSProtocolConfig config, String queue, String key, String selector,
			MessageListener receiverListener) throws NamingException,
			JMSException {
		// The listener side mirrors the pool side: a server listens on the request config for
		// incoming requests, a client on the response config for replies.
		boolean isServer = false;
		JMSBaseConfig bc = null;
		if (config.getServerSide()) {
			bc = config.getReqConfig();
			isServer = true;
		} else {
			bc = config.getRespConfig();
		}
	
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("开始注册JMS监听......");
			log.debug("Protocol Mode = " + config.getMode());
			log.debug("Side = " + (config.getServerSide() ? "Server" : "Client"));
			log.debug("Selector = " + (selector == null ? null : selector));
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		
		Properties properties = bc.getJMSProperties();
		MQDataSource mqDS = new MQDataSource(properties,
				bc.getConnectionFactory());
		
		// Both queue slots are null because the consumers are created below by createMQListener
		// rather than by the pool.
		MQSessionPool.getInstance().create(mqDS,
				bc.getSessioncount(), key, null, null, selector);
		// A caller-supplied listener is one instance shared by all sessioncount consumers, so it
		// may be called from several sessions; the default path instead builds a new listener per
		// consumer.
		if (receiverListener != null) {
			for (int i = 0; i < bc.getSessioncount(); i++) {
				// Each pass takes a session from the pool under key and attaches one consumer to
				// it.
				createMQListener(
						MQSessionPool.getInstance().get(key).getSession(),
						mqDS, queue, receiverListener, selector);
			}
		} else {
			MessageListener listener = null;
			for (int i = 0; i < bc.getSessioncount(); i++) {
				if (isServer) {
					listener = new WLServerListener(connector);
				} else {
					listener = new WLClientListener(connector);
				}
				createMQListener(
						MQSessionPool.getInstance().get(key).getSession(),
						mqDS, queue, listener, selector);
			}
		}
		// Started last so no message is delivered before every consumer has its listener.
		mqDS.getConnection().start();
		return mqDS;
	}

	private static void createMQListener(Session session,
			MQDataSource mqDS, String queueName,
			MessageListener listener, String selector) throws NamingException,
			JMSException {
		// The queue is resolved through the data source lookup first; when that yields null,
		// session.createQueue builds a queue reference from the name.
		Queue queue = (Queue) mqDS.lookUp(queueName);
		
		if (queue == null) {
			queue = session.createQueue(queueName);
		}
		
		MessageConsumer consumer = null;
		
		// Null and empty selectors both mean no filter; any other value is used as a JMS message
		// selector expression.
		if (selector == null || "".equals(selector)) {
			consumer = session.createConsumer(queue);
		} else {
			consumer = session.createConsumer(queue, selector);
		}
		consumer
				.setMessageListener(listener);
	}

	public static JMSDataSource createReceiverSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector)
			throws JMSException, NamingException {
		return createSessionPool(config, queue, key, selector, false);
	}

	public static JMSDataSource createSenderSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector)
			throws JMSException, NamingException {
		return createSessionPool(config, queue, key, selector,true);
	}

	/**
	 * Same config choice, queue slots and start order as createMQSessionPool, built on
	 * JMSDataSource and JMSSessionPool.
	 */
	private static JMSDataSource createSessionPool(
			JMSProtocolConfig config, String queue, String key, String selector,boolean isSender)
			throws JMSException, NamingException {
		JMSBaseConfig bc = null;
		if (config.getServerSide()) {
			bc = config.getRespConfig();
		} else {
			bc = isSender?config.getReqConfig():config.getRespConfig();
		}
		
		Properties properties = bc.getJMSProperties();
		String connectionFactory = bc.getConnectionFactory();
		JMSDataSource jmsDS = new JMSDataSource(properties,
		connectionFactory);
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("创建SessionPool ......");
			log.debug("Selector = "
					+ (selector == null ? null
							: ("JMSCorrelationID like '" + selector + "%'")));
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		JMSSessionPool.getInstance().create(
				jmsDS,
				bc.getSessioncount(), key, isSender ? queue : null,
				isSender ? null : queue, selector);
		jmsDS.getConnection().start();
		return jmsDS;
	}

	/**
	 * Same flow as registerMQListener without the caller-supplied listener: each of the
	 * sessioncount pooled QueueSessions gets its own WL server or client listener.
	 */
	public static JMSDataSource registerListener(IConnector connector,
			JMSProtocolConfig config, String queue, String key, String selector)
			throws NamingException, JMSException {
		boolean isServer = false;
		JMSBaseConfig bc = null;
		if (config.getServerSide()) {
			bc = config.getReqConfig();
			isServer = true;

		} else {
			bc = config.getRespConfig();
		}
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("开始注册JMS监听......");
			log.debug("Protocol Mode = " + config.getMode());
			log.debug("Side = " + (config.getServerSide() ? "Server" : "Client"));
			log.debug("Selector = " + (selector == null ? null : selector));
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		
		Properties properties = bc.getJMSProperties();
		JMSDataSource jmsDS = new JMSDataSource(properties,
				bc.getConnectionFactory());
		// Queue slots stay null here as well; createListener builds the receivers from the
		// sessions.
		JMSSessionPool.getInstance().create(jmsDS,
				bc.getSessioncount(), key, null, null, selector);
		
		MessageListener listener = null;
		for (int i = 0; i < bc.getSessioncount(); i++) {
			if (isServer) {
				listener = new WLServerListener(connector);
			} else {
				listener = new WLClientListener(connector);
			}
			createListener(JMSSessionPool.getInstance().get(key).getSession(),
					jmsDS, queue, listener, selector);
		}

		// Started only after every receiver has its listener.
		jmsDS.getConnection().start();
		return jmsDS;
	}

	/**
	 * Resolves the queue and treats the selector as createMQListener does, but uses the
	 * queue-specific QueueReceiver API on a QueueSession.
	 */
	private static void createListener(QueueSession session, JMSDataSource jmsDS,
			String queueName, MessageListener listener, String selector)
			throws NamingException, JMSException {
		Queue queue = (Queue) jmsDS.lookUp(queueName);
		
		if (queue == null) {
			queue = session.createQueue(queueName);
		}
		
		QueueReceiver queueReceiver = null;
		
		if (selector == null || "".equals(selector)) {
			queueReceiver = session.createReceiver(queue);
		} else {
			queueReceiver = session.createReceiver(queue, selector);
		}
		queueReceiver.setMessageListener(listener);
	}

	/**
	 * Server side uses the response config, client side the request config; only the provider URL
	 * from it builds the connection, with 10000 passed as the data source's second argument.
	 */
	public static MOMDataSource createMOMSenderSessionPool(
			JMSProtocolConfig config, String queue, String key,TransportExceptionListener exceptionListener)
			throws IOException, ServerException,
			URISyntaxException, QueueNotExist {
		JMSBaseConfig bc = null;
		if (config.getServerSide()) {
			bc = config.getRespConfig();
		} else {
			bc = config.getReqConfig();
		}
	
		MOMDataSource ds = new MOMDataSource(
				bc.getProviderUrl(), 10000);
		// The transport exception listener is set before the pool opens its sessions, so failures
		// during pool creation already reach it.
		ds.getConnection().getTransport().setTransportExceptionListener(exceptionListener);
	
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("创建SessionPool ......");
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		// The queue fills the sending slot; receive queue and selector are null.
		MOMSessionPool.getInstance().create(ds,
				bc.getSessioncount(), key, queue, null, null);
		return ds;
	}

	public static MOMDataSource registerMOMListener(IConnector connector,
			JMSProtocolConfig config, String queue, String key, String selector, TransportExceptionListener exceptionListener)
			throws IOException, ServerException, URISyntaxException, QueueNotExist {
		boolean isServer = false;
		JMSBaseConfig bc = null;
		// Same side rule as the other listener methods: server on the request config, client on
		// the response config.
		if (config.getServerSide()) {
			bc = config.getReqConfig();
			isServer = true;

		} else {
			bc = config.getRespConfig();
		}
		if (log.isDebugEnabled()) {
			log.debug("..........................................");
			log.debug("开始注册JMS监听......");
			log.debug("Protocol Mode = " + config.getMode());
			log.debug("Side = " + (config.getServerSide() ? "Server" : "Client"));
			log.debug("Selector = " + (selector == null ? null : selector));
			log.debug("JNDIContextFactory = " + bc.getJndiContextFactory());
			log.debug("ConnectionFactory = "
					+ bc.getConnectionFactory());
			log.debug("URL = " + bc.getProviderUrl());
			log.debug("QueueName = " + queue);
			log.debug("SessionCount = " + bc.getSessioncount());
			log.debug("..........................................");
		}
		
		MOMDataSource ds = new MOMDataSource(
				bc.getProviderUrl(), 10000);
		
		ds.getConnection().getTransport().setTransportExceptionListener(exceptionListener);
		
		// Here the queue fills the receiving slot together with the selector, so each pooled
		// context carries a receiver.
		MOMSessionPool.getInstance().create(ds,
				bc.getSessioncount(), key, null, queue, selector);
		
		ReceiverListener listener = null;
		     
		for (int i = 0; i < bc.getSessioncount(); i++) {
			if (isServer) {
				listener = new MOMServerListener(connector);
			} else {
				listener = new MOMClientListener(connector);
			}
			
			// Unlike the JMS variants, each context is released back to the pool under key after
			// its receiver gets a listener, and no connection start is issued.
			MOMContext ctx = MOMSessionPool.getInstance().get(key);
			
			ctx.getReceiver().setListener(listener);
			MOMSessionPool.getInstance().releaseSession(key, ctx);
		}
		
		return ds;
	}
}
