/*
 * Resolves an IBM MQ connection factory through JNDI and opens one JMS connection from it on first
 * use, then makes non-transacted, auto-acknowledge sessions on that connection. The JNDI context
 * is built in the constructor from the given properties and rebuilt by lookUp if setContext(null)
 * cleared it. close stops and closes the connection, then closes the context.
 */
package com.dc.esb.container.protocol.jms.util;

import com.ibm.mq.jms.MQConnectionFactory;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MQDataSource {

	/**
	 * Opened by createConnection on first use and shared by every session made here.
	 */
	private Connection connection = null;
	private boolean isWASProxy = false;
	private Context context = null;
	private Properties contextProperties;
	private String jMSConnectionFactory;
	

	public MQDataSource(String initialContextFactory,String url, String connectionFactory) throws NamingException  {
		
		contextProperties = new Properties();
		contextProperties.setProperty(Context.INITIAL_CONTEXT_FACTORY,
				initialContextFactory);
		contextProperties.setProperty(Context.PROVIDER_URL,
				url);
		this.jMSConnectionFactory = connectionFactory;
		this.context = initialContext();
	}

	public MQDataSource(Properties properties, String connectionFactory) throws NamingException {
		
		this.contextProperties = properties;
		this.jMSConnectionFactory = connectionFactory;
		this.context = initialContext();
	}

	public Connection getConnection() throws NamingException, JMSException {
		return createConnection();
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Session createSession() throws NamingException, JMSException {
		return getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * close connection and context.
	 */
	public void close() {
		// A JMSException from stop or close is dropped, and the context is still closed
		// afterwards.
		try {
			if (connection != null) {
				connection.stop();
				connection.close();
			}

		} catch (JMSException e) {
		}
		if (context != null) {

			try {
				context.close();
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * create jms connection
	 * @return Connection
	 * @throws NamingException
	 * @throws JMSException 
	 */
	private Connection createConnection() throws NamingException,
			JMSException {

		if (connection == null) {

			// The bound object must be an MQConnectionFactory for this cast to succeed.
			MQConnectionFactory connFactory = (MQConnectionFactory)lookUp(jMSConnectionFactory);

			connection = connFactory.createConnection();

		}

		return connection;
	}
	
	/**
	 * lookup jndi tree
	 * @param name
	 * @return
	 * @throws NamingException
	 */
	public Object lookUp(String name) throws NamingException {

		Object o = null;
		// Unlike JMSDataSource.lookUp, an unbound name is not caught here and throws
		// NameNotFoundException instead of returning null.
		if (context != null) {

			o = context.lookup(name);
		} else {

			context = initialContext();
			o = context.lookup(name);

		}

		return o;
	}

	/**
	 * create initial context
	 * @return the new initial context
	 * @throws NamingException
	 */
	private synchronized Context initialContext() throws NamingException {

		InitialContext context = null;

		context = new InitialContext(contextProperties);

		return context;
	}


}
