/*
 * Runs a receive loop on one MQ queue. Each pass waits up to the configured wait time for a
 * message, reads its body, commits, and hands the body and the message to the handler. Server-side
 * connectors read from the request settings and client-side connectors from the response settings.
 * init does not keep the result of IbmQInfo.newInstance; info is assigned only through setInfo,
 * which wakes the loop through a SynchronousQueue guarded by isReady. On a reason code in the
 * reconnect list the loop calls init again, and stop ends the loop and closes the connection.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.runner;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;
import com.dc.esb.container.protocol.ibmq.connector.proxy.executor.Stopped;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoopReceiveRunner implements Runnable, Stopped {

	static {
		// MQRC_NO_MSG_AVAILABLE
		MQException.logExclude(2033);
	}
	private static MyLog LOG = MyLogHelper.getFactory().getLog(
			LoopReceiveRunner.class);
	private IbmQInfo info;
	private AbstractHandler handler;
	/**
	 * Cleared by stop; the loop checks it before each pass and before reconnecting.
	 */
	private AtomicBoolean isActive = new AtomicBoolean(true);
	private int waitTime;
	/**
	 * False means the loop must block on notify before its next receive; init and setInfo clear
	 * it, and the loop sets it after taking a token.
	 */
	private AtomicBoolean isReady = new AtomicBoolean(true);
	/**
	 * A SynchronousQueue has no capacity, so the put in setInfo blocks until the run loop takes
	 * the token.
	 */
	private SynchronousQueue<Object> notify = new SynchronousQueue<Object>();

	public LoopReceiveRunner(AbstractHandler handler) {
		this.handler = handler;
		init();
	}

	private void init() {
		isReady.compareAndSet(true, false);
		String url = "";
		String manager = "";
		String queue = "";
		if (getHandler().getConnector().getConfig().getServerSide()) {
			url = ((IbmQProtocolConfig) getHandler().getConnector().getConfig())
					.getRequest().getProviderUrl();
			manager = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getRequest().getConnectionFactory();
			queue = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getRequest().getQueueName();
			waitTime = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getRequest().getWaitTime();
		} else {
			url = ((IbmQProtocolConfig) getHandler().getConnector().getConfig())
					.getResponse().getProviderUrl();
			manager = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getResponse().getConnectionFactory();
			queue = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getResponse().getQueueName();
			waitTime = ((IbmQProtocolConfig) getHandler().getConnector()
					.getConfig()).getResponse().getWaitTime();
		}

		// MQOO_INPUT_AS_Q_DEF | MQOO_INQUIRE | MQOO_FAIL_IF_QUIESCING
		IbmQInfo.newInstance(
				url,
				((IbmQProtocolConfig) getHandler().getConnector().getConfig())
						.getCommon().getCcsid(),
				8225, manager, queue,
				this);
	}

	public void setInfo(IbmQInfo info) {
		isReady.compareAndSet(true, false);
		this.info = info;
		try {
			notify.put(new Object());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		MQGetMessageOptions options = new MQGetMessageOptions();
		// MQGMO_WAIT | MQGMO_FAIL_IF_QUIESCING
		options.options += 8193;
		// Copied once, so a waitTime changed by a later init does not reach the running loop.
		options.waitInterval = waitTime;
		while (isActive.get()) {
			if(!isReady.get()){
				try {
					notify.take();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				isReady.compareAndSet(false, true);
			}
			try {
				receive(options);
			} catch (Exception e) {
				if (e instanceof MQException) {
					MQException ex = (MQException) e;
					// MQRC_NO_MSG_AVAILABLE
					if (ex.reasonCode == 2033) {
						continue;
					}
					// Only reason codes in the reconnect list trigger init; any other failure is
					// logged and the loop retries at once with the same info.
					boolean isConn = ((IbmQProtocolConfig) getHandler()
							.getConnector().getConfig()).getReconn()
							.containsCode(ex.reasonCode);
					if (isConn && isActive.get()) {
						LOG.warn("The connection is error, try to connect to the MQ.");
						try {
							// init clears isReady, so the next pass blocks until setInfo delivers
							// a new info.
							init();
						} catch (Exception e1) {
							LOG.error(ex.getMessage(), e1);
						}
					}
				}
				LOG.error(e.getMessage(), e);
			}
		}

	}

	private void receive(MQGetMessageOptions options) throws Exception {
		// Guards against an info whose queue was set to null by stop.
		if (info.getQueue() == null) {
			throw new IllegalArgumentException("The MQueue is NULL.");
		}
		MQMessage message = new MQMessage();
		info.getQueue().get(message, options);
		int length = message.getMessageLength();
		// The buffer is sized to the message length, so readFully reads the whole body.
		byte[] readBuff = new byte[length];
		message.readFully(readBuff);
		// The commit comes before handle, so an exception from the handler does not put the
		// message back on the queue; run only logs it.
		info.getManager().commit();
		LOG.info("The message has been received.");
		getHandler().handle(readBuff, message);
	}

	@Override
	public void stop() {
		// Cleared first so that the loop ends after its current pass and does not reconnect on
		// errors caused by the closing below.
		isActive.set(false);

		try {
			if (info.getQueue() != null) {
				info.getQueue().close();
			}
			if (info.getManager() != null) {
				info.getManager().commit();
				info.getManager().close();
				info.getManager().disconnect();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
		}finally{
			// Setting these to null makes a later receive throw IllegalArgumentException instead
			// of using a closed queue.
			info.setQueue(null);
			info.setManager(null);
		}
		LOG.info("Current LoopReceiveExecutor has been stopped.");
	}

	private AbstractHandler getHandler() {
		return handler;
	}

}
