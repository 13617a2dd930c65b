/*
 * Keeps one receiver open on one queue of a server address and hands incoming messages to the
 * caller's ReceiverListener, optionally filtered by a message selector. start builds the
 * connection, session and receiver, waiting 10 seconds between attempts until the queue exists and
 * the receiver is created. A transport exception listener registered on the connection calls
 * reStart, which closes everything and builds it again. start and reStart synchronise on the
 * instance; close does not.
 */
package com.dc.esb.dualasyn.impls.momclient;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Address;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.io.IOException;
import java.net.URI;

/**
 * A MomListener class which connects to MOM target queue for a DualAsynMessage.
 * 
 * 
 */
public class MomListener {
	private Address gAddress;

	private static MyLog log = MyLogHelper.getFactory().getLog(MomListener.class);

	private ReceiverListener messageListener;
	private TransportExceptionListener exceptionListener;
	/**
	 * Remains -1 until setSequence is called, and only appears in log messages.
	 */
	private int seq = -1;

	private Connection connection;
	private Session session;
	private Receiver receiver;
	private String selector;

	/**
	 * The pause in milliseconds used between both connection retries and whole-initialisation
	 * retries.
	 */
	private static final int DEFAULT_SLEEPTIME = 10000;
	private volatile int sleepTime = DEFAULT_SLEEPTIME;

	public MomListener(Address gAddress, ReceiverListener mlistener) {
		this.gAddress = gAddress;
		messageListener = mlistener;
		exceptionListener = new ConnExceptionListener();
	}

	public MomListener(Address gAddress, ReceiverListener mlistener,
			String selector) {
		this(gAddress, mlistener);
		this.selector = selector;
	}

	public void setSequence(int seq) {
		this.seq = seq;
	}

	/**
	 * Blocks the calling thread until a receiver is ready, or until the thread is interrupted
	 * while initResources waits.
	 */
	public void start() {
		synchronized (this) {
			if (log.isDebugEnabled()) {
				log
						.debug("MessageReceiver connect with url ["
								+ gAddress.getServeruri() + "] for sequence["
								+ seq + "]");
			}
			initResources();
		}
	}

	public void reStart() {
		synchronized (this) {
			if (log.isErrorEnabled()) {
				log.error("ESB found unknown exception and will reconnect with url ["
								+ gAddress.getServeruri()
								+ "] for sequence["
								+ seq + "]");
			}
			// Releases the old receiver, session and connection before new ones replace them.
			close();
			initResources();
		}
	}

	/**
	 * Stops the receiver, then the session, then the connection. A field is cleared only when its
	 * stop succeeds, so a component whose stop fails keeps its reference and a later close tries
	 * it again.
	 */
	public void close() {
		if (receiver != null) {
			try {
                receiver.stop();
	            receiver = null;
            } catch (ServerException e) {
	            e.printStackTrace();
            }
            
		}
		if (session != null) {
			try {
	            session.stop();
	            session = null;
            } catch (ServerException e) {
	            e.printStackTrace();
            }
			
		}
		if (connection != null) {
			try {
	            connection.stop();
	            connection = null;
            } catch (ServerException e) {
	            e.printStackTrace();
            }
			

		}
	}

	/**
	 * Loops until a connection object is created. An interrupt during the pause is swallowed here
	 * and retrying continues; only the pause in initResources ends on interrupt.
	 */
	private Connection createConnection(Address addr) {
		while (true) {
			try {
				Connection connection = new ConnectionImpl(new URI(addr
						.getServeruri()));
				return connection;
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("ESBJmsListener queue ["
									+ gAddress.getQueueName()
									+ "] failed to create JMS Connection,system will retry to do it with URL "
									+ gAddress.getServeruri());
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each failed attempt closes whatever was partly built before pausing. On interrupt, the flag
	 * is restored and the method returns with no receiver.
	 */
	private void initResources() {
		String queueName = gAddress.getQueueName();
		while (true) {
		try {
			connection = createConnection(gAddress);
			session = connection.createSession();
			// A missing queue is reported as an IOException and logged below, and initialization
			// is retried after a pause until a receiver is ready.
			if(connection.existsQueue(queueName)){
				receiver = null ;
				// A blank selector is treated as no selector.
				if (selector != null && selector.trim().length() > 0) {
					receiver = session.createReceiver(queueName, selector);
				} else {
					receiver = session.createReceiver(queueName);
				}
				receiver.setListener(messageListener);
				// The exception listener is registered only after the receiver is fully set up, so
				// an async error cannot trigger reStart on a half-built listener.
				connection.getTransport().setTransportExceptionListener(exceptionListener);
				return;
			}else{
				throw new IOException("look up queue ["+queueName+"] failed");
			}
        } catch (Exception e) {
	        if (log.isErrorEnabled()) {
				log.error("ESB can not initialize resources whith url ["
						+ gAddress.getServeruri() + "] and queue name["
						+ queueName + "]", e);
			}
	        close();
	        try {
	        	Thread.sleep(sleepTime);
	        } catch (InterruptedException e1) {
	        	Thread.currentThread().interrupt();
	        	return;
	        }
        }
		}
	}

	/**
	 * Any asynchronous transport error triggers a full reStart, which runs on the thread that
	 * reported the error.
	 */
	private class ConnExceptionListener implements TransportExceptionListener {
		public void onAsyncException(Throwable t) {
			reStart();
		}
	}

	public Address getAddress(){
		return gAddress;
	}
}
