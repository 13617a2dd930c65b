package com.renribex.impls.esb.client;

import com.renribex.interfaces.esb.IAddress;

import java.util.Properties;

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

/**
 * The JMS resources of a sender on an application server's queue: init looks up the address's
 * connection factory and queue through JNDI; the subclass makes a connection, session and
 * producer for each message and closes them after it.
 */
public class WASSendResource {
	private Context context;
	private QueueConnectionFactory factory;
	private Queue queue;

	public void init(IAddress addr, String serviceName) throws JMSException, NamingException {
		// init may be called again. The previous context is closed first, so the factory and queue
		// always come from the latest address.
		close();
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, addr.getJNDIContextFactory());
		env.put(Context.PROVIDER_URL, addr.getProviderURL());
		context = new InitialContext(env);
		// Both names are JNDI names taken from the address. The casts fail if something else is
		// bound under them.
		factory = (QueueConnectionFactory) context.lookup(addr.getQueueConnectionFactory());
		queue = (Queue) context.lookup(addr.getQueueName());
	}

	protected QueueConnection createQueueConnection() throws JMSException {
		return factory.createQueueConnection();
	}

	protected QueueSession createSession(QueueConnection conn) throws JMSException {
		// Not transacted and auto-acknowledged, so each send stands on its own with no commit.
		return conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	protected QueueSender createProducer(QueueSession session) throws JMSException {
		return session.createSender(queue);
	}

	/**
	 * Only the JNDI lookups are held here. Errors while closing the context are ignored. After
	 * close, the create methods cannot work until init runs again.
	 */
	public void close() {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
			}
		}
		context = null;
		factory = null;
		queue = null;
	}
}
