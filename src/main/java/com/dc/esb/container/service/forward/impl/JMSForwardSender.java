/*
 * Forwards byte messages to a JMS queue through a pool of sender and session pairs that share one
 * queue connection, built by init from the address's sender properties and a JNDI lookup.
 * sendMessage borrows a pair, sends a bytes message and puts the pair back. On a JMS failure the
 * first failing caller sets the block flag and starts a background thread that closes every pair
 * and the connection, then retries init every ten seconds. While the flag is set, every send is
 * refused at once.
 */
package com.dc.esb.container.service.forward.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.forward.LoopAddress;
import com.dc.esb.container.service.forward.interfaces.IForwardSender;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSForwardSender implements IForwardSender {

	private static MyLog _log = MyLogHelper.getFactory().getLog(JMSForwardSender.class);
	/**
	 * Pause in milliseconds between attempts to build the JNDI context.
	 */
	private static int DEFAULT_SLEEPTIME = 10000;
	/**
	 * Set while a background reset rebuilds the pool; compareAndSet lets only one failing send
	 * start a reset.
	 */
	private AtomicBoolean block = new AtomicBoolean(false);
	private LoopAddress address;
	private QueueConnection conn;
	/**
	 * Idle pairs only; a pair leaves the queue while a send uses it, so two sends never share a
	 * session.
	 */
	private BlockingQueue<SenderObj> pool = new LinkedBlockingQueue<SenderObj>();
	/**
	 * Taken from sessioncount; close takes exactly this many pairs back from the pool.
	 */
	private int poolsize;

	public void sendMessage(byte[] message) throws Exception {

		// 检测是否正在恢复链接
		if (block.get()) {
			_log.error("method send is blocked because of sender resource error,recovering now...");
			throw new JMSException("System on reconnecting JMS Server, can not accessing service!");
		}

		SenderObj senderObj = null;
		try {
			// Waits up to five seconds for a free pair; a timeout throws a plain Exception, which
			// does not start a reset.
			senderObj = pool.poll(5000, TimeUnit.MILLISECONDS);
			if (senderObj == null) {
				throw new Exception("没有可用链接");
			}
			QueueSession session = senderObj.getSession();
			BytesMessage btMsg = session.createBytesMessage();
			btMsg.writeBytes(message);

			QueueSender sender = senderObj.getSender();
			sender.send(btMsg);
		} catch (JMSException e) {

			e.printStackTrace();

			if (block.compareAndSet(false, true)) {// 是否修改true，主要阻塞状态
				reset();// 阻塞并恢复
			}
			// The caller still gets the failure even though a reset may now be running.
			throw e;
		} finally {
			if (senderObj != null) {
				// The pair returns even after a failure, because the reset thread's close blocks
				// on take until all poolsize pairs are back.
				pool.offer(senderObj);
			}
		}
	}

	public void init(LoopAddress address) {

		this.address = address;
		Properties cf = address.getSenderConf();
		// 获取JNDIContext
		Properties env = new Properties();
		// Context factory and provider URL come from the address's sender properties; security
		// settings for the two IBM context factories come from ESBConfig instead.
		String jndiFactory = cf.getProperty("jndicontextfactory");
		env.put(Context.INITIAL_CONTEXT_FACTORY, jndiFactory);
		env.put(Context.PROVIDER_URL, cf.getProperty("providerurl"));

		if ("com.ibm.mq.jms.context.WMQInitialContextFactory".equals(jndiFactory)) {
			env.setProperty("java.naming.security.authentication",
					ESBConfig.getConfig().getProperty("java.naming.security.authentication"));
			env.setProperty("java.naming.security.principal",
					ESBConfig.getConfig().getProperty("java.naming.security.principal"));
			// This changes the JVM-wide user.name system property, not just this context.
			System.getProperties().setProperty("user.name",
					ESBConfig.getConfig().getProperty("java.naming.security.principal"));
		}

		if ("com.ibm.websphere.naming.WsnInitialContextFactory".equals(jndiFactory)) {
			env.setProperty("java.naming.factory.url.pkgs", ESBConfig.getConfig().getProperty("profix"));
			env.setProperty("java.naming.security.authentication",
					ESBConfig.getConfig().getProperty("java.naming.security.authentication"));
			env.setProperty("java.naming.security.principal",
					ESBConfig.getConfig().getProperty("java.naming.security.principal"));
			env.setProperty("java.naming.security.credentials",
					ESBConfig.getConfig().getProperty("java.naming.security.credentials"));
			System.getProperties().setProperty("user.name",
					ESBConfig.getConfig().getProperty("java.naming.security.principal"));
		}

		// 从配置中获取connection factory
		String connectionFactory = cf.getProperty("connectionfactory");
		// 从配置中获取queue
		String qname = cf.getProperty("qname");
		// 获取session count
		String count = address.getSenderConf().getProperty("sessioncount", "1");
		poolsize = Integer.valueOf(count);

		// 建立connection
		Context ctx = createContext(env);
		// Naming and JMS failures discard any pairs already built and are rethrown, so the reset
		// thread retries instead of unblocking with an empty or partial pool.
		try {
			// All sessions share this one connection; with sessioncount 3 the loop makes three
			// sessions, each with its own sender.
			QueueConnectionFactory qconFactory = (QueueConnectionFactory) ctx.lookup(connectionFactory);
			conn = qconFactory.createQueueConnection();

			// 启动连接
			conn.start();

			for (int i = 0; i < poolsize; i++) {
				// 建立session
				QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

				// sender.
				Queue queue = (Queue) ctx.lookup(qname);
				// If the JNDI lookup gives null, the queue is created by name from the session.
				if (queue == null) {
					queue = session.createQueue(qname);
				}
				QueueSender sender = session.createSender(queue);
				pool.offer(new SenderObj(sender, session));
				sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			}
		} catch (JMSException e) {
			e.printStackTrace();
			discardPartialPool();
			throw new RuntimeException(e);
		} catch (NamingException e) {
			e.printStackTrace();
			discardPartialPool();
			throw new RuntimeException(e);
		}
	}// init

	/**
	 * Closes whatever pairs were pooled before the failure, then the connection, leaving the pool
	 * empty.
	 */
	private void discardPartialPool() {
		SenderObj obj;
		while ((obj = pool.poll()) != null) {
			closePair(obj);
		}
		closeConnection();
	}

	private Context createContext(Properties env) {
		Context ctx = null;
		// Retries forever with a ten-second pause, so init can block until a context can be built;
		// an interrupt only cuts one pause short.
		while (true) {
			try {
				ctx = new InitialContext(env);
				return ctx;
			} catch (Throwable th) {
				th.printStackTrace();
				try {
					Thread.sleep(DEFAULT_SLEEPTIME);
				} catch (InterruptedException e) {
					/* Nothing. */
				}
			}
		}
	}

	public void close() {
		SenderObj sender = null;
		for (int i = 0; i < poolsize; i++) {
			try {
				sender = pool.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			closePair(sender);
		}
		closeConnection();
	}

	/** Closes a pooled sender and its session, ignoring their errors. */
	private static void closePair(SenderObj obj) {
		try {
			obj.getSender().close();
		} catch (Exception e) {

		}
		try {
			obj.getSession().close();
		} catch (Exception e) {

		}
	}

	private void closeConnection() {
		if (conn != null) {
			try {
				conn.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public LoopAddress getAddress() {
		return address;
	}

	/**
	 * 后台线程中恢复链接
	 */
	private void reset() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 关闭所有的队列会话和队列链接
				close();

				// A failed init empties the pool, so the flag is cleared only once a full pool
				// exists.
				while (true) {
					try {
						init(address);// 初始化链接
					} catch (Throwable e1) {
						e1.printStackTrace();
						_log.error("reset producer resources error ", e1);
						try {
							Thread.sleep(10 * 1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					break;// 跳出
				}
				// Sends are accepted again only from here.
				block.compareAndSet(true, false);
			}
		}).start();
	}

	/**
	 * Keeps a sender with the session that created it; sendMessage builds each message from this
	 * session before sending it through the sender.
	 */
	class SenderObj {
		private QueueSender sender;
		private QueueSession session;

		public SenderObj(QueueSender sender, QueueSession session) {
			this.sender = sender;
			this.session = session;
		}

		public QueueSender getSender() {
			return sender;
		}

		public void setSender(QueueSender sender) {
			this.sender = sender;
		}

		public QueueSession getSession() {
			return session;
		}

		public void setSession(QueueSession session) {
			this.session = session;
		}

	}

}
