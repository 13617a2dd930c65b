package com.dc.esb.container.protocol.jms.util;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Wraps a JNDI context and one lazily created queue connection; every session from getSession
 * comes from that single shared connection.
 */
public class JMSDataSource {

		private QueueConnection connection = null;
		private Context context = null;
		private Properties contextProperties;
		private String jMSConnectionFactory;
		

		/**
		 * The context is built eagerly here, so a bad factory class or provider URL fails at
		 * construction with a NamingException.
		 */
		public JMSDataSource(String initialContextFactory,String url, String connectionFactory) throws NamingException {
			
			contextProperties = new Properties();
			contextProperties.setProperty(Context.INITIAL_CONTEXT_FACTORY,
					initialContextFactory);
			contextProperties.setProperty(Context.PROVIDER_URL,
					url);
			this.jMSConnectionFactory = connectionFactory;
			this.context = initialContext();
		}

		public JMSDataSource(Properties properties, String connectionFactory) throws NamingException {
			
			// The given Properties object is kept as is, so later changes to it affect any context
			// created afterwards by lookUp.
			this.contextProperties = properties;
			this.jMSConnectionFactory = connectionFactory;
			this.context = initialContext();
		}

		public QueueConnection getConnection() throws NamingException, JMSException {
			return createConnection();
		}
		
		public Context getContext() {
			return context;
		}
		
		public void setContext(Context context) {
			this.context = context;
		}

		public QueueSession getSession() throws NamingException, JMSException {
			// Each call opens a new non-transacted, auto-acknowledge session on the shared
			// connection; the caller must close it.
			return getConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		}

		/**
		 * close connection and context.
		 */
		public void close() {
			// Stop comes before close; a failure in either is swallowed so the context is still
			// closed.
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
		 * @return QueueConnection
		 * @throws NamingException
		 * @throws JMSException 
		 */
		private QueueConnection createConnection() throws NamingException,
				JMSException {

			// The connection is created once and reused; the check is not synchronized, so
			// concurrent first calls may each create one.
			if (connection == null) {

				QueueConnectionFactory qcf = (QueueConnectionFactory) lookUp(jMSConnectionFactory);
				if (qcf == null) {
					throw new JMSException("connection factory not found: "
							+ jMSConnectionFactory);
				}

				connection = qcf.createQueueConnection();
			}

			return connection;
		}
		
		/**
		 * lookup jndi tree
		 * @param name
		 * @return the bound object, or null when the name is not bound
		 * @throws NamingException
		 */
		public Object lookUp(String name) throws NamingException {

			Object o = null;
			// If the context was cleared through setContext(null), a fresh one is built from the
			// stored properties and kept. A name not bound gives null, so callers can fall back.
			try {
				if (context != null) {

					o = context.lookup(name);
				} else {

					context = initialContext();
					o = context.lookup(name);

				}
			} catch (NameNotFoundException e) {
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
