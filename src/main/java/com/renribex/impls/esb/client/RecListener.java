/*
 * Keeps one JMS queue receiver attached to a message listener, building a JNDI context, a queue
 * connection, a session and a receiver from an address, and building them again after failures.
 * start and reStart hold the object's lock while they build, and reStart first releases everything
 * through close. Context and connection creation loop with sleepTime pauses until they succeed. A
 * later setup failure schedules a delayed reStart on a new thread, and a connection exception
 * causes an immediate reStart on a new thread.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;
import com.ibm.mq.jms.MQConnectionFactory;

import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class RecListener {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			RecListener.class);

	private Context recContext = null;
	private QueueConnection recConn = null;
	private QueueSession recSession = null;
	private MessageConsumer consumer = null;

	private static final int DEFAULT_SLEEPTIME = 10000;
	/**
	 * Pause in milliseconds passed to Thread.sleep before each context or connection retry and
	 * before a scheduled restart; the default of 10000 is ten seconds. It is volatile because the
	 * retry threads read it.
	 */
	private volatile int sleepTime = DEFAULT_SLEEPTIME;// 发生异常重连时间

	private IAddress gAddress;
	/**
	 * A null or empty selector, compared ignoring case, creates a receiver without a selector.
	 */
	private String messageSelector;
	private MessageListener messageListener;
	private ExceptionListener exceptionListener;

	/**
	 * Appears only in log messages and stays -1 until setSequence is called.
	 */
	private int seq = -1;

	public RecListener(IAddress gAddress, MessageListener mlistener) {
		this.gAddress = gAddress;
		this.messageListener = mlistener;
		// Wraps the message listener, so a listener that also implements ExceptionListener is told
		// of connection errors before the restart begins.
		this.exceptionListener = new ConnExceptionListener(messageListener);
	}

	public RecListener(IAddress gAddress, MessageListener mlistener,
			String messageSelector) {
		this(gAddress, mlistener);
		this.messageSelector = messageSelector;
	}


	public RecListener(IAddress gAddress, MessageListener mlistener,
			String messageSelector, int sleepTime) {
		this(gAddress, mlistener, messageSelector);
		// Overrides the default pause for every retry that this instance makes.
		this.sleepTime = sleepTime;
	}

	public void setSequence(int seq){
		this.seq = seq;
	}
	
	/**
	 * Releases resources in reverse order of creation: consumer, session, connection, then
	 * context. Each step has its own try, so one failure does not stop the later ones. A field
	 * whose close throws keeps its reference.
	 */
	public void close() {
		
		if (consumer != null) {
			try {
				consumer.close();
				consumer = null;
			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
				log.error("Found error when close JMS consumer:", e);
				}
			}
		}
		if (recSession != null) {
			try {
				recSession.close();
				recSession = null;
			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
				log.error("Found error when close JMS session:", e);
				}
			}
		}
		// The connection is stopped in its own try before it is closed, so a failing stop still
		// lets close run.
		if (recConn != null) {
			try {
				recConn.stop();
			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
				log.error("Found error when close JMS connection:", e);
				}
			}
		}
		if (recConn != null) {
			try {
				recConn.close();
				// Nulling the connection also cancels a pending retry, because the retry thread
				// restarts only while recConn is non-null.
				recConn = null;
			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
				log.error("Found error when close JMS connection:", e);
				}
			}
		}
		if (recContext != null) {
			try {
				recContext.close();
				recContext = null;
			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
				log.error("Found error when close JMS context:", e);
				}
			}
		}

	}

	/**
	 * Uses the same lock as reStart and the retry threads, so two builds never interleave. It can
	 * hold the lock indefinitely while the context or connection loops keep retrying.
	 */
	public void start() {
		synchronized (this) {
			if (log.isDebugEnabled()) {
				log.debug("MessageReceiver connect with url ["
						+ gAddress.getProviderURL() + "] for sequence["+ seq +"]");
			}
			initJMSResources();
		}
	}

	public void reStart() {
		synchronized (this) {
			if (log.isErrorEnabled()) {
			log.error("ESB found unknown exception and will reconnect with url "
					+ "[" + gAddress.getProviderURL() + "] for sequence["+ seq +"]");
			}
			// The old session and connection are released before new ones are created, so a
			// restart does not leave a second live receiver.
			close();
			initJMSResources();
		}
	}

	/**
	 * Context and connection creation block and retry forever. Only the session, lookup and
	 * receiver steps can fail here, and then the error is logged and retry restarts the listener
	 * after sleepTime. The receiver is never stored in consumer, so close releases it only through
	 * the session.
	 */
	private void initJMSResources() {
		try {
			recContext = createContext(gAddress);
			recConn = createQueueConnection(recContext, gAddress);
			recSession = recConn.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);
			Queue recQueue = (Queue) recContext.lookup(gAddress.getQueueName());
			QueueReceiver gQreceiver = null;
			// The selector is used only when it is non-null and not empty.
			if (messageSelector != null && !messageSelector.equalsIgnoreCase("")) {
				gQreceiver = recSession.createReceiver(recQueue, messageSelector);
			} else {
				gQreceiver = recSession.createReceiver(recQueue);
			}
			gQreceiver.setMessageListener(messageListener);
			// The exception listener is registered before start, so a connection failure after
			// delivery begins triggers reStart.
			recConn.setExceptionListener(exceptionListener);
			// createQueueConnection has already started the connection, and JMS ignores start on a
			// started connection.
			recConn.start();
		} catch (NamingException e) {
			if (log.isErrorEnabled()) {
			log.error("ESB can not get JNDI context whith url ["
					+ gAddress.getProviderURL() + "]", e);
			}
			retry();
		} catch (JMSException e) {
			if (log.isErrorEnabled()) {
			log.error("ESB can not get JMS connection whith url ["
					+ gAddress.getProviderURL() + "]", e);
			}
			retry();
		}
	}

	/**
	 * The connection is up but has no exception listener yet, so nothing else would restart the
	 * listener: a thread of its own restarts it after sleepTime, unless close has released the
	 * connection meanwhile.
	 */
	private void retry() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// An interrupt only ends the wait early; the restart check still runs.
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
				synchronized (RecListener.this) {
					if (recConn != null) {
						reStart();
					}
				}
			}
		}).start();
	}

	private Context createContext(IAddress addr) throws NamingException {
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, addr.getJNDIContextFactory());
		env.put(Context.PROVIDER_URL, addr.getProviderURL());
		String jndiFactory = addr.getJNDIContextFactory();
		// Only for the WebSphere MQ JNDI factory are the authentication and principal settings
		// from ESBConfig added. The principal is also written to the JVM-wide user.name system
		// property, which changes it for the whole process.
		if ("com.ibm.mq.jms.context.WMQInitialContextFactory"
				.equals(jndiFactory)) {
			env
					.setProperty(
							"java.naming.security.authentication",
							ESBConfig
									.getConfig()
									.getProperty(
											"java.naming.security.authentication"));
			env.setProperty("java.naming.security.principal", ESBConfig
					.getConfig().getProperty("java.naming.security.principal"));

			System.getProperties().setProperty(
					"user.name",
					ESBConfig.getConfig().getProperty(
							"java.naming.security.principal"));
		}
		Context ctx = null;
		// Loops until InitialContext succeeds, pausing sleepTime after each failure, so the method
		// never returns null.
		while (true) {
			try {
				ctx = new InitialContext(env);
				if (log.isInfoEnabled()) {
					log.info("Init Context successful:" + ctx);
				}
				return ctx;
			} catch (Throwable th) {
				if (log.isErrorEnabled()) {
					log.error("Init Context Err:" + th);
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private final QueueConnection createQueueConnection(Context theCtx,
			IAddress addr) {
		String connFactory = addr.getQueueConnectionFactory();
		do {
			try {
				// theCtx becomes null after a non-JMS failure, and the next pass then builds a
				// fresh context.
				if (theCtx == null) {
					theCtx = createContext(addr);
				}
				QueueConnectionFactory qconFactory = (QueueConnectionFactory) theCtx
						.lookup(connFactory);
				// Only MQ factories get a polling interval. The default is 1000, and a configured
				// pollingInterval of "500" makes it 500. A value that does not parse keeps 1000
				// and is logged.
				if (qconFactory instanceof MQConnectionFactory) {
					int pollInterval = 1000;
					String pollingInterval = ESBConfig.getConfig().getProperty("pollingInterval");
					if (pollingInterval != null && !pollingInterval.equals("")) {
						try {
							pollInterval = Integer.parseInt(pollingInterval);
						} catch (RuntimeException e) {
							if (log.isInfoEnabled()) {
							log.info("pollingInterval is " + pollInterval);
							}
						}
					}
					((MQConnectionFactory) qconFactory)
							.setPollingInterval(pollInterval);
				}
				
				QueueConnection conn = qconFactory.createQueueConnection();
				// The connection is returned already started.
				conn.start();
				return conn;
			} catch (JMSException e) {
				if (log.isErrorEnabled()) {
				log
						.error("ESBJmsListener queue ["
								+ gAddress.getQueueName()
								+ "] failed to create JMS Connection,"
								+ "system will retry to do it with URL "
								+ gAddress.getProviderURL());
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
				}
			} catch (Throwable e) {
				// Any other failure, such as a failed lookup or a looked-up object that is not a
				// QueueConnectionFactory, discards the context so the next pass rebuilds it.
				theCtx = null;
				if (log.isErrorEnabled()) {
				log.error("ESBJmsListener CF[" + connFactory + "]" + "queue ["
						+ gAddress.getQueueName()
						+ "] failed to create JMS Connection,"
						+ "system will retry to do it with URL "
						+ gAddress.getProviderURL());
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
				}
			}
		} while (true);
	}

	/**
	 *发生异常后,再次启动
	 */
	private class ConnExceptionListener implements ExceptionListener {
		private MessageListener listener;

		public ConnExceptionListener(MessageListener newListener) {
			listener = newListener;
		}

		public void onException(JMSException exception) {
			if (listener instanceof ExceptionListener) {
				((ExceptionListener) listener).onException(exception);
			}
			// The restart runs on a new thread, so the provider's callback returns without waiting
			// for the lock or the rebuild.
			new Thread(new Runnable() {
				public void run() {
					reStart();
				}
			}).start();
		}
	}

}
