/*
 * Opens and holds the JNDI context and the JMS QueueConnection that sending uses for one address,
 * and looks up its destination queue. reset closes any old connection and context and builds a new
 * InitialContext from the address. For two specific context factories it adds security settings
 * from ESBConfig. It uses the reply connection factory when serviceName equals the consumer-reply
 * name, and the address's factory otherwise. It then looks up the queue and leaves it null when
 * the name is not bound. Except under one context factory, the connection gets an
 * ExceptionListener that closes this object and notifies Observable observers with the exception.
 * createContext retries without limit, so reset can block until naming is reachable.
 * QueueSessionPool reads qcon, queue and address directly and calls reset when a session cannot be
 * made.
 */
package com.renribex.impls.esb.pooling;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IAddress;

import java.util.Observable;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class SenderConnection extends Observable {
	
	public Context ctx = null;
	/**
	 * Gates the connection's exception listener: it is true until the first notification and is
	 * never set back in this class.
	 */
	boolean flag = true;
	public QueueConnection qcon = null;
	private String conKey;
	
	// 消息源队列
	public Queue queue = null;
	public IAddress address;
	String serviceName;
	/**
	 * When serviceName equals this name, reset takes the connection factory named by
	 * sConsumerReplyConnectionFactory instead of the address's factory.
	 */
	String sConsumerReplyName;
	String sConsumerReplyConnectionFactory;
	private static final int DEFAULT_SLEEPTIME = 10000;
	private int sleepTime = DEFAULT_SLEEPTIME;
	private MyLog log = MyLogHelper.getFactory().getLog(
	SenderConnection.class);

	public SenderConnection(IAddress address, String serviceName,String sConsumerReplyName,String sConsumerReplyConnectionFactory) throws NamingException, JMSException
	{
		this.address=address;
		this.serviceName=serviceName;
		this.sConsumerReplyName = sConsumerReplyName;
		this.sConsumerReplyConnectionFactory = sConsumerReplyConnectionFactory;
		reset();
	}
	/**
	 * Each resource is closed in its own try, so a failure closing the connection still lets the
	 * context close; the fields are not nulled, and reset overwrites them.
	 */
	void close() {
		try {
			if (qcon != null) {
				qcon.close();
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("close connection error", e);
			}
		}

		try {
			if (ctx != null)
				ctx.close();
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("close context error", e);
			}
		}

	}

	void reset() throws NamingException, JMSException {
		close();
		
		ctx = createContext(address);

		// serviceName must be non-null here, or this call throws NullPointerException.
		if(serviceName.equals(sConsumerReplyName)){
			qcon = createQueueConnection(ctx, sConsumerReplyConnectionFactory);			
		}else{
			qcon = createQueueConnection(ctx, address);
		}
		try {			
			// Only NameNotFoundException maps to a null queue; any other NamingException
			// propagates out of reset.
			queue = (Queue) ctx.lookup(address.getQueueName());
		} catch (NameNotFoundException e) {
			queue = null;
		}
	}

	private QueueConnection createQueueConnection(Context ctx, IAddress address)
			throws NamingException, JMSException {
		return createQueueConnection(ctx,address.getQueueConnectionFactory());
	}

	/**
	 * Shared by both paths in reset; the name is looked up in the given context and must be bound
	 * to a QueueConnectionFactory, or the cast fails.
	 */
	private QueueConnection createQueueConnection(Context ctx, String consumerReplyConnectionFactory)
    throws NamingException, JMSException {
		
		QueueConnectionFactory qconFactory = (QueueConnectionFactory) ctx.lookup(consumerReplyConnectionFactory);
		QueueConnection conn = qconFactory.createQueueConnection();

        // This is an exact, case-sensitive match; under that factory no exception listener is
        // installed, and no observer is ever notified.
        if (!this.address.getJNDIContextFactory().equals(
        "com.ibm.websphere.naming.WsnInitialContextFactory")) {
		conn.setExceptionListener(new ExceptionListener() {

			byte[] synObj = new byte[0]; // 同步用对象

			public void onException(JMSException exception) {
				log.error("SenderConntion ExcetpionListener onException be called... ");
				if (flag) {
					synchronized (synObj) {
						// The re-check under synObj stops a second concurrent error from calling
						// close again after flag has been cleared.
						if (flag) {							
							try {
								close();
							} catch (Throwable e) {
								if (log.isErrorEnabled()) {
									log
									.error("Recreate client JMS connection  ");
								}
							}
						}

						setChanged();
						notifyObservers(exception);
						flag = false;
					}
				}
			}
		});
        }
		return conn;
	}

	/**
	 * Loops until a connection is created; every failure clears the context and sleeps sleepTime
	 * (10000 ms by default) before retrying. The new connection goes into the conn parameter, and
	 * no field of this object changes.
	 */
	protected void reconnect(QueueConnection conn, Context context,
			IAddress address, String consumerReplyConnectionFactoryTemp) {
		while (true) {
			try {
				if (context == null)
					context = createContext(address);
				conn = createQueueConnection(context, consumerReplyConnectionFactoryTemp);

				return;
			} catch (NamingException e) {
				if (log.isErrorEnabled()) {
					try {
						// Reading the provider URL for the log is wrapped so that a failure there
						// cannot stop the retry.
						log.error("failed to create JMS Connection,system will retry to do it with URL "
								+ context.getEnvironment().get(
								"java.naming.provider.url"));
					} catch (Throwable e1) {
					}
				}

				context = null;

				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {

				}
			} catch (Throwable e) {
				context = null;
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {

				}
			}
		}
	}

	private Context createContext(IAddress address) throws NamingException {
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, address.getJNDIContextFactory());
		env.put(Context.PROVIDER_URL, address.getProviderURL());
		String jndiFactory = address.getJNDIContextFactory();
		// For this factory the principal is also written to the JVM-wide user.name system
		// property. A missing ESBConfig entry makes setProperty throw NullPointerException,
		// because Properties rejects null values.
		if("com.ibm.mq.jms.context.WMQInitialContextFactory".equals(jndiFactory)){
			env.setProperty(Context.SECURITY_AUTHENTICATION, ESBConfig
					.getConfig()
					.getProperty(Context.SECURITY_AUTHENTICATION));
			env.setProperty(Context.SECURITY_PRINCIPAL, ESBConfig.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
			System.getProperties().setProperty("user.name", ESBConfig.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
		}
		if ("com.ibm.websphere.naming.WsnInitialContextFactory"
				.equals(jndiFactory)) {
			// This factory also takes URL package prefixes from the profix setting, plus
			// credentials from ESBConfig.
			env.setProperty(Context.URL_PKG_PREFIXES, ESBConfig
					.getConfig().getProperty("profix"));
			env.setProperty(Context.SECURITY_AUTHENTICATION, ESBConfig
					.getConfig().getProperty(Context.SECURITY_AUTHENTICATION));	
			env.setProperty(Context.SECURITY_PRINCIPAL, ESBConfig
					.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
			env.setProperty(Context.SECURITY_CREDENTIALS, ESBConfig
					.getConfig().getProperty(Context.SECURITY_CREDENTIALS));	
			System.getProperties().setProperty("user.name", ESBConfig.getConfig().getProperty(Context.SECURITY_PRINCIPAL));
		}
		
		// Keeps retrying every sleepTime ms and swallows interrupts, so createContext returns only
		// after an InitialContext is created.
		while (true) {
			try {
				return new InitialContext(env);
			} catch (Throwable th) {
				if (log.isErrorEnabled()) {
					log.error("Init Context Err:" + th);
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * An opaque key stored for callers; nothing in this class reads it.
	 */
	public void setKey(String conKey) {
		this.conKey = conKey;
	}

	public String getKey() {
		return conKey;
	}
}
