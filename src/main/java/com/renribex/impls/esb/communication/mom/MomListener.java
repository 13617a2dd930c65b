/*
 * Keeps one receiver attached to a queue on the message server and reconnects whenever the
 * connection breaks. start and reStart each spawn a thread that runs initResources, which builds a
 * MOMRetryTrigger that retries the connection every sleepTime milliseconds. Once a connection
 * arrives, callback attaches the transport exception listener, creates a session, checks that the
 * queue exists and creates a receiver, with or without a selector, that feeds the given
 * ReceiverListener. An asynchronous transport error calls reStart, which closes everything and
 * starts over. connection, session, receiver and trigger are shared by these threads.
 */
package com.renribex.impls.esb.communication.mom;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.renribex.impls.esb.communication.CallBack;
import com.renribex.impls.esb.communication.Trigger;
import com.renribex.interfaces.esb.IAddress;

import java.io.IOException;

public class MomListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MomListener.class);
	/**
	 * 10000 ms is used both as the reconnect retry interval and as the wait before a restart after
	 * a setup failure.
	 */
	private static final int DEFAULT_SLEEPTIME = 10 * 1000;

	private volatile int sleepTime = DEFAULT_SLEEPTIME;

	private Connection connection;
	private Session session;
	private Receiver receiver;
	private IAddress gAddress;
	private ReceiverListener messageListener;
	private String messageSelector; // 为空表示不使用selector
	/**
	 * Stays -1 until setSequence is called; it only appears in log messages.
	 */
	private int seq = -1;

	private Trigger<Connection> trigger;

	private TransportExceptionListener exceptionListener;

	public MomListener(IAddress addr, ReceiverListener mlistener) {
		this.gAddress = addr;
		this.messageListener = mlistener;
		// One exception listener per instance is made here and attached again to every new
		// connection in callback.
		this.exceptionListener = new ConnExceptionListener();
	}

	public MomListener(IAddress addr, ReceiverListener mlistener,
			String messageSelector) {
		this(addr, mlistener);
		this.messageSelector = messageSelector;
	}

	public MomListener(IAddress addr, ReceiverListener mlistener,
			String messageSelector, int sleepTime) {
		this(addr, mlistener, messageSelector);
		this.sleepTime = sleepTime;
	}

	public void setSequence(int seq) {
		this.seq = seq;
	}

	public void start() {
		synchronized (this) {
			if (log.isDebugEnabled()) {
				log.debug("MessageReceiver connect with url ["
						+ gAddress.getProviderURL() + "] for sequence[" + seq
						+ "]");
			}
			new Thread(new Runnable() {
				public void run() {
					initResources();
				}
			}).start();
		}
	}

	public void reStart() {
		synchronized (this) {
			if (log.isErrorEnabled()) {
				log.error("ESB found unknown exception and will reconnect with url ["
						+ gAddress.getProviderURL()
						+ ":queuename"
						+ gAddress.getQueueName() + "] for sequence[" + seq
						+ "]");
			}
			// Closing first stops the previous trigger's retry loop and releases the old receiver,
			// session and connection before a new trigger is built.
			close();
			new Thread(new Runnable() {
				public void run() {
					initResources();
				}
			}).start();
		}
	}

	public void close() {
		// Each reference is cleared only when its stop succeeds; on a ServerException the stack
		// trace is printed, the reference stays, and closing goes on to the next resource.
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

		// Stopping the trigger ends a retry loop that is still waiting for a connection; the field
		// itself is left set.
		if (trigger != null) {
			trigger.stop();
		}
	}

	private void initResources() {
		final String queueName = gAddress.getQueueName();
		// A new trigger replaces the field on every attempt, so close stops only the most recent
		// one.
		this.trigger = new MOMRetryTrigger(gAddress);
		CallBack<Connection> cb = new CallBack<Connection>() {
			public void callback(Connection conn) {
				MomListener.this.callback(conn, queueName);
			}
		};
		this.trigger.setIntervalTime(this.sleepTime);
		this.trigger.setCallBack(cb);
		// The first attempt runs on this new thread, so when the server is up the callback happens
		// here; otherwise Trigger's own thread keeps retrying.
		this.trigger.run();
	}

	/**
	 * Any failure after the connection is set, including a missing queue, is logged, and the
	 * listener is restarted after sleepTime unless close has released the connection meanwhile.
	 */
	private void callback(Connection conn, String queueName) {
		try {
			this.connection = conn;
			this.connection.getTransport().setTransportExceptionListener(
					exceptionListener);

			this.session = connection.createSession();

			// A missing queue is turned into an exception so it takes the same log, wait and
			// restart path as any other setup failure.
			if (!connection.existsQueue(queueName)) {
				throw new IOException("look up queue [" + queueName
						+ "] failed");
			}
			receiver = null;
			if (messageSelector != null
					&& !messageSelector.equals("")) {
				receiver = this.session.createReceiver(
						queueName,
						messageSelector);
			} else {
				receiver = this.session.createReceiver(queueName);
			}

			receiver.setListener(this.messageListener);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(
						"ESB can not initialize resources whith url ["
								+ gAddress.getProviderURL()
								+ "] and queue name[" + queueName
								+ "]", e);
			}
			// The connection stays up, so no transport error would restart the listener.
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
				// An interrupt during the wait gives up without restarting the listener.
				return;
			}
			synchronized (this) {
				if (connection != null) {
					reStart();
				}
			}
		}
	}

	private class ConnExceptionListener implements
			TransportExceptionListener {

		public void onAsyncException(Throwable e) {
			// Any asynchronous transport error, whatever its type, leads to a full close and
			// reconnect.
			reStart();
		}

	}
}
