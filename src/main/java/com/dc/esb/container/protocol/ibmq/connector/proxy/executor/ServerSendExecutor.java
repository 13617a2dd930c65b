/*
 * Sends messages built from a context onto IBM MQ queues through pools of senders opened ahead of
 * time, one pool per configured response queue. init splits the comma-separated URL, connection
 * factory and queue name settings and fills each pool with threadCount senders. send builds an
 * MQMessage, picks a pool, borrows a sender, and puts and commits with retries. When a put fails
 * with MQException, the pool moves from poolArray to badPoolArray; both queues are handed to the
 * MQConnnectorRecover object started in the constructor. stop halts that object, then drains every
 * pool, committing and closing each sender still in it.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;
import com.dc.esb.container.protocol.ibmq.connector.proxy.interfaces.IMessageAttributeHandler;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServerSendExecutor extends AbstractSingleExecutor implements
		SendExecutor {
	private static MyLog LOG = MyLogHelper.getFactory().getLog(
			ServerSendExecutor.class);
	private IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector()
			.getConfig();
	/**
	 * Advanced properties; the isBalancer and msg_attribute_process keys are read from them.
	 */
	private Properties advanced = config.getAdvanced();
	/**
	 * Healthy pools, each holding the idle senders for one queue; stays null until init assigns
	 * it.
	 */
	private ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>> poolArray = null;
	/**
	 * Pools taken out of rotation after an MQException in userPoolSend.
	 */
	private BlockingQueue<BlockingQueue<IbmQInfo>> badPoolArray = new  LinkedBlockingQueue<BlockingQueue<IbmQInfo>>();
	private MQConnnectorRecover recover;
	/**
	 * When true and more than one pool is healthy, send rotates through the pools; otherwise it
	 * keeps using the head pool.
	 */
	private boolean isBalancer = true;

	public ServerSendExecutor(IConnector connector) {
		super(connector);
		try {
			// A failure in init is only logged, so construction still completes and the recover
			// object is still started.
			this.init();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		Object isBalancer = advanced.get("isBalancer");
		if (isBalancer != null) {
			// Boolean.valueOf gives true only for the text "true", ignoring case, so a value such
			// as "yes" turns balancing off.
			this.isBalancer = Boolean.valueOf(isBalancer.toString());
		}

		recover = new MQConnnectorRecover(poolArray,badPoolArray);
		recover.start();
	}

	public IConnector getConnector() {
		return this.connector;
	}

	public void init() throws Exception {
		IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector()
				.getConfig();
		String providerUrl = config.getResponse().getProviderUrl();
		String connFact = config.getResponse().getConnectionFactory();
		String queueName = config.getResponse().getQueueName();

		// The three lists are matched by index: queue i uses urls[i] and connFactorys[i], so each
		// list needs at least as many entries as the queue list.
		String[] urls = parseConfig(providerUrl);
		String[] connFactorys = parseConfig(connFact);
		String[] queues = parseConfig(queueName);
		int threadCount = config.getResponse().getThreadCount();
		int charset = config.getCommon().getCcsid();

		poolArray = new ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>>();

		for (int i = 0; i < queues.length; i++) {
			BlockingQueue<IbmQInfo> pool;
			poolArray.add(pool = new LinkedBlockingQueue<IbmQInfo>());
			// With two queues and threadCount 3, six senders are created, three per pool.
			for (int j = 0; j < threadCount; j++) {
				IbmQInfo info = createMQInfo(urls[i], charset, connFactorys[i],
						queues[i]);
				pool.offer(info);
			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("ClientSendExecutor initialized successfully.");
		}

	}

	private IbmQInfo createMQInfo(String url, int charset,
			String connectionFactory, String queueName) {
		// MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING
		int options = 8208;
		IbmQInfo info = IbmQInfo.newInstance(url, charset, options,
				connectionFactory, queueName, null);
		return info;
	}

	public void stop() throws Exception {
		recover.stop();
		if (poolArray != null) {
			BlockingQueue<IbmQInfo> pool = null;
			// Polling empties poolArray, so a send after stop finds no pool.
			while ((pool = poolArray.poll()) != null) {
				IbmQInfo sender = null;
				while((sender = pool.poll())!=null){
					sender.getManager().commit();
					sender.getQueue().close();
					sender.getManager().close();
					sender.getManager().disconnect();
				}
			}
		}
		if(LOG.isDebugEnabled()){
			LOG.debug("ServerSendExecutor has been stopped.");
		}
	}

	public Object send(IBaseContext context) throws Exception {

		MQMessage sendMessage = createMessage(context);

		BlockingQueue<IbmQInfo> senderpool = null;
		boolean sendSucceed = false;
		do {
			// Poll then offer under the lock moves the head pool to the tail, giving round-robin:
			// pools [A,B] send on A and become [B,A]. The lock pairs with the removal in
			// userPoolSend.
			if (isBalancer && poolArray.size() > 1) {
				synchronized (poolArray) {
					senderpool = poolArray.poll();
					poolArray.offer(senderpool);
				}
			} else {
				// peek leaves the order unchanged, so every send uses the same pool until it is
				// removed.
				senderpool = poolArray.peek();
			}
			if (senderpool == null) {
				throw new Exception("No available pool to send the message.");
			}
			// A false result means the pool was removed, so the loop tries the next pool and stops
			// once a send succeeds or no pool remains.
			sendSucceed = userPoolSend(sendMessage, senderpool);
		} while (!sendSucceed && poolArray.size() > 0);

		// Reached only when every pool has been removed during this call.
		if (!sendSucceed) {
			throw new Exception("The message could not be sent on any pool.");
		}
		return null;
	}

	private boolean userPoolSend(MQMessage sendMessage,
			BlockingQueue<IbmQInfo> senderpool) {
		IbmQInfo sender = null;
		try {
			// Waits up to the common idle setting, in milliseconds, for a free sender. On
			// interrupt the flag is restored and sender stays null, so the method throws below.
			sender = senderpool.poll(config.getCommon().getIdle(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			e1.printStackTrace();
		}
		if (sender == null) {
			// This unchecked exception leaves send at once, without trying another pool.
			throw new IllegalStateException("No free sender in the pool.");
		}
		try {
			_send(sendMessage, sender);
			return true;
		} catch (MQException mqe) {
			// 当前队列变得不可用，从队列中找下一个可用队列
			synchronized (poolArray) {
				// remove returns false if another thread already moved this pool, so each bad pool
				// is added to badPoolArray only once.
				if(poolArray.remove(senderpool)){
					badPoolArray.add(senderpool);
					LOG.error("address : [" + sender.toString() + "]  become invalid!");
				}
			}
			return false;
		} finally{
			if(sender!=null){
				// The sender returns to its own pool in every case, so a pool moved to
				// badPoolArray keeps its full set of senders.
				senderpool.offer(sender);
			}
		}

	}

	/**
	 * Tries the reconnect count plus one times; the put is followed by a commit, and a reconnect
	 * is attempted only for the configured reason codes.
	 */
	private void _send(MQMessage sendMessage, IbmQInfo sender)
			throws MQException {
		MQPutMessageOptions options = new MQPutMessageOptions();
		int reconn = config.getReconn().getCount();
		// With a reconnect count of 2 the loop makes up to three put attempts, for i = 0, 1 and 2.
		for (int i = 0; i <= reconn; i++) {
			try {
				sender.getQueue().put(sendMessage, options);
				LOG.info("The message has been written.");
				sender.getManager().commit();
				return;
			} catch (Exception e) {
				if (e instanceof MQException) {
					MQException ex = (MQException) e;
					if (i == reconn || !config.getReconn().containsCode(ex.reasonCode)) {
						throw ex;
					}
					if (config.getReconn().containsCode(ex.reasonCode)) {
						try {
							// Reconnects this same sender in place; the loop then retries the put
							// with the same message and options.
							sender.connect();
						} catch (MQException ex1) {
							// A failed reconnect just before the last try is rethrown.
							if (i == reconn - 1) {
								throw ex1;
							}
						}
					}
				}
				continue;
			}
		}
	}

	/**
	 * Loads the class named by impl through the context class loader, creates it with its
	 * no-argument constructor and lets it set attributes on the message. A blank name does
	 * nothing, and any failure is printed and ignored, so the message is still sent.
	 */
	private void processMessageAttr(MQMessage message, String impl,
			IbmQProtocolConfig config, IBaseContext context) {
		if (impl.trim().length() > 0) {
			try {
				Class classes = null;
				classes = Thread.currentThread().getContextClassLoader()
				.loadClass(impl);
				IMessageAttributeHandler handler = (IMessageAttributeHandler) classes
						.newInstance();
				handler.process(message, config, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A byte array in originalData is used as is; any other value is converted with toString and
	 * encoded with the common content encoding. The reply-to queue and manager default to the
	 * response settings and are replaced by the ibm.* context values when present. The attribute
	 * handler runs before the body is written.
	 */
	private MQMessage createMessage(IBaseContext context) {
		Object originalData = context.getLocalizedValue("originalData");
		byte[] dataBytes = null;
		try {
			dataBytes = (byte[]) (originalData instanceof byte[] ? originalData
					: originalData
							.toString()
							.getBytes(
									((IbmQProtocolConfig) getConnector()
											.getConfig()).getCommon()
											.getContentEncoding()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object messageId = context.getLocalizedValue("IBM_MQ_MESSAGEID");
		MQMessage sendMessage = new MQMessage();
		sendMessage.replyToQueueName = config.getResponse().getQueueName();
		sendMessage.replyToQueueManagerName = config.getResponse()
				.getConnectionFactory();
		String replyToQname = context
				.getDelocalizedValue("ibm.replyToQueueName");
		String replyToQMng = context
				.getDelocalizedValue("ibm.replyToQueueManagerName");
		if (replyToQname != null) {
			sendMessage.replyToQueueName = replyToQname;
		}
		if (replyToQMng != null) {
			sendMessage.replyToQueueManagerName = replyToQMng;
		}
		Object obj = advanced.get("msg_attribute_process");
		if (obj != null) {
			processMessageAttr(sendMessage, (String) obj, config, context);
		}
		try {
			sendMessage.write(dataBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector()
				.getConfig();
		int mode = config.getMode();
		// With correlation on and mode other than 1, the incoming message id stored as
		// IBM_MQ_MESSAGEID becomes the correlation id; a missing id throws.
		if (config.getResponse().isCorrelation()
				&& mode != 1) {
			if (!(messageId != null)) {
				throw new IllegalArgumentException("The arguments must be 2.");
			}
			byte[] msgIdBytes = messageId != null ? (byte[]) messageId
					: new byte[0];
			sendMessage.correlationId = msgIdBytes;
		}
		return sendMessage;
	}

	/**
	 * "a,b" gives ["a","b"] and a value with no comma gives a one-element array. Entries are not
	 * trimmed, so "a, b" gives " b", and split drops trailing empty entries, so "a," gives ["a"].
	 */
	private String[] parseConfig(String configStr) {
		String[] urls;
		if (configStr.indexOf(",") != -1) {
			urls = configStr.split(",");
		} else {
			urls = new String[] { configStr };
		}
		return urls;
	}

}
