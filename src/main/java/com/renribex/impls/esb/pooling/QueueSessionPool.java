/*
 * Pre-builds JMS queue sessions, each paired with a QueueSender on the connection held by a
 * SenderConnection, and lends them out from a blocking free list. For one particular JNDI context
 * factory, init first opens monitor sessions, whose count comes from the f5_physical_server_count
 * setting and defaults to 1. It then fills freeSessions up to MAX_SESSIONS. getSession waits until
 * an entry is free, and releaseSession puts one back and wakes the waiters, so every session taken
 * must be released. If starting the connection or creating a session fails, the SenderConnection
 * is reset and the list cleared before one more attempt is made.
 */
package com.renribex.impls.esb.pooling;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.pooling.IQueueSessionPool;
import com.renribex.interfaces.esb.pooling.JMSSessionObj;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class QueueSessionPool implements IQueueSessionPool  {
	private static MyLog logger = MyLogHelper.getFactory().getLog(QueueSessionPool.class);

	private static final int DEFAULT_POOL_SIZE = 20;

	/**
	 * A constructor argument of 0 keeps the default of 20; any other value is used as given.
	 */
	private int MAX_SESSIONS = DEFAULT_POOL_SIZE;

	/**
	 * Also serves as the monitor for wait and notifyAll in getSession and releaseSession.
	 */
	private ArrayList freeSessions = new ArrayList();

	private SenderConnection senderCon;

	/**
	 * An entry is null when the queue was not found in JNDI, because createMoitorSession returns
	 * null for such a queue.
	 */
	JMSSessionObj[] monitors; 
	public QueueSessionPool(SenderConnection sendCon, int max) throws JMSException, NamingException 
	{
		senderCon = sendCon;
		if(0 != max){
			MAX_SESSIONS = max;
		}
		init();
	}
	
	public QueueSessionPool(SenderConnection sendCon) throws JMSException, NamingException 
	{
		this(sendCon,DEFAULT_POOL_SIZE);
	}

	private void init() throws JMSException, NamingException  {
		
		// This comparison ignores case, unlike the exact match SenderConnection uses for its own
		// factory checks.
		if(senderCon.address.getJNDIContextFactory().equalsIgnoreCase("com.ibm.mq.jms.context.WMQInitialContextFactory")){			
			int monitorCount = 1;
			String property = ESBConfig.getConfig().getProperty("f5_physical_server_count");
			if(null!=property && !property.equals("")){
				// A non-numeric value throws NumberFormatException here and aborts construction.
				monitorCount = Integer.valueOf(property);
			}
			monitors = new JMSSessionObj[monitorCount];
			for(int i =0;i< monitors.length;i++){
				monitors[i] = createMoitorSession();
			}
		}
		// Example: with max 5, if the third createSession call hits a failure and resets, the list
		// is cleared and the loop builds five new sessions on the new connection.
		while (freeSessions.size() < MAX_SESSIONS) {
			JMSSessionObj obj = createSession();
			freeSessions.add(obj);
		}
	}

	private synchronized JMSSessionObj createSession() throws JMSException,
			NamingException  {
		QueueConnection qcon = senderCon.qcon;
		QueueSession qsession;
		try {
			qcon.start();
			qsession = qcon.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		} catch(Throwable e) {
			// Sessions already built on the old connection are dropped; an exception from this
			// second attempt propagates to the caller.
			senderCon.reset();
			freeSessions.clear();
			qcon = senderCon.qcon;
			qsession = qcon.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		}
		
		Queue queue = senderCon.queue;

		if (queue == null) {
			// When JNDI had no queue bound, the destination is created by name from the session.
			queue = qsession.createQueue(senderCon.address.getQueueName());
		}

		QueueSender qrsender;
		qrsender = qsession.createSender(queue);
		JMSSessionObj obj = new JMSSessionObj();
		obj.session = qsession;
		obj.sender = qrsender;
		return obj;

	}
	
	/**
	 * Opens a receiver whose selector matches currentTime equal to this call's timestamp and
	 * attaches a listener that ignores messages; only the session is kept, with no sender.
	 */
	private synchronized JMSSessionObj createMoitorSession() throws JMSException,
			NamingException  {	
		boolean isLogical = false;
		QueueConnection qcon = senderCon.qcon;
		QueueSession qsession;
		try {
			qcon.start();
			qsession = qcon.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		} catch(Throwable e) {
			senderCon.reset();
			qcon = senderCon.qcon;
			qsession = qcon.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		}
		
		Queue queue = senderCon.queue;

		if (queue == null) {
			queue = qsession.createQueue(senderCon.address.getQueueName());
			isLogical = true;
		}

		
		String messageSelector = "currentTime='"
			+ String.valueOf(System.currentTimeMillis()) + "'";
		
		if(!isLogical){			
			MessageConsumer monitorConsumer = qsession.createReceiver(queue, messageSelector);
			MessageListener listener = new RecListener();
			monitorConsumer.setMessageListener(listener);
			JMSSessionObj obj = new JMSSessionObj();
			obj.session = qsession;
			return obj;
		}
		else{
			if(logger.isInfoEnabled())
				logger.info("the queue ["+queue+"] to be created monitor session is logicalQueue");
			return null;
		}
	}

	/**
	 * Only sessions currently in the free list are forgotten; sessions that are lent out are not
	 * tracked here.
	 */
	protected void removeSessionPool() throws JMSException {
		freeSessions.clear();
		senderCon.close();
	}

	public JMSSessionObj getSession() throws JMSException, NamingException {
		JMSSessionObj session = null;
		if (logger.isDebugEnabled())
			logger.debug("Returning session, poolsize=" + getSessionsInPool());
		
		while(true) {
			synchronized (freeSessions) {
				if (freeSessions.size() == 0) {
					try {
						// An interrupt is swallowed and the outer loop retries, so getSession
						// returns only with a session and never returns null.
						freeSessions.wait();
					} catch (InterruptedException e) {
					}
				}

				if (freeSessions.size() > 0) {
					// Takes the last entry, so the most recently released session is reused first.
					session = (JMSSessionObj)freeSessions
							.remove(freeSessions.size() - 1);
					return session;
				}
			}
		}
	}

	
	public int getSessionsInPool() {
		return freeSessions.size();
	}

	public void releaseSession(JMSSessionObj sessionToClose) {
		synchronized (freeSessions) {
			freeSessions.add(sessionToClose);
			try{
				// Wakes all waiters; one removes the entry, and the others find the list empty and
				// wait again.
				freeSessions.notifyAll();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Messages matched by a monitor receiver reach this no-op listener and are acknowledged
	 * automatically under AUTO_ACKNOWLEDGE.
	 */
	class RecListener implements MessageListener{

		@Override
		public void onMessage(Message arg0) {
		}
		
	}
}
