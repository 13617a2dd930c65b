/*
 * Acts as the client side of a JMS connector: it opens pooled sender and receiver sessions per
 * configured queue, sends requests, and gets replies either by waiting directly or through an
 * asynchronous context dispatcher. start() calls establish(), which splits semicolon-separated
 * queue names, builds one data source and pool key per queue, and attaches an exception listener
 * to the first connection built. stop() calls destroy() to recycle the pools and close the
 * sources. In mode 0, send() puts a message on a round-robin request queue and then blocks on a
 * response queue filtered by correlation ID. In mode 1, send() parks the context with the
 * dispatcher under a key parsed from the body, and receive() later restores it using a key parsed
 * from the delivered reply.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.Reconnectable;
import com.dc.esb.container.protocol.asynctx.CtxDispatchException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;
import com.dc.esb.container.protocol.jms.JMSBaseConfig;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.JMSExceptionListener;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSSourceHandler;
import com.dc.esb.container.protocol.jms.util.JMSContext;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

class WLConsumerProxy implements ConnectorProxy, Reconnectable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(WLConsumerProxy.class);

	private IConnector connector = null;
	private JMSProtocolConfig config;

	/**
	 * Data sources opened by establish(), one per request or response queue; destroy() closes them
	 * and empties both lists.
	 */
	private List<JMSDataSource> reqDSs = new ArrayList<JMSDataSource>();
	private List<JMSDataSource> respDSs = new ArrayList<JMSDataSource>();

	/**
	 * Round-robin counter and queue count for request queues: with mod 3 the counter values
	 * 0,1,2,3 pick reqKeys indexes 0,1,2,0. With one queue, mod is 1 and send() skips the counter.
	 */
	private AtomicLong al = new AtomicLong();
	private int mod = 1;
	/**
	 * Same round-robin pair for the response queues, indexing respKeys.
	 */
	private AtomicLong al2 = new AtomicLong();
	private int mod2 = 1;
	/**
	 * Pool keys, each a queue name followed by the provider URL, kept in queue order so the
	 * counters can index them; JMSSessionPool borrows, releases and recycles by these keys.
	 */
	private List<String> reqKeys = new ArrayList<String>();
	private List<String> respKeys = new ArrayList<String>();

	/**
	 * Copied from the config: 0 waits for the reply inside send(), 1 hands contexts to the
	 * dispatcher, 2 is refused by send().
	 */
	private int mode;

	/**
	 * Set only after establish() succeeds, so a failed start leaves the proxy stopped.
	 */
	private boolean isStarted = false;

	private long recInterval = 5000; // 5 seconds

	WLConsumerProxy(IConnector connector) {
		this.connector = connector;
		config = (JMSProtocolConfig) connector.getConfig();
		mode = config.getMode();
	}

	/**
	 * A second call returns at once; if establish() throws, the flag stays false and start() can
	 * be called again.
	 */
	synchronized public void start() throws ConnectException {
		if (isStarted())
			return;

		establish();

		if (log.isDebugEnabled())
			log.debug("JMS Client started!");

		isStarted = true;
	}

	/**
	 * Does nothing unless started; the flag is cleared only after destroy() returns.
	 */
	synchronized public void stop() throws ConnectException {
		if (!isStarted())
			return;

		destroy();

		if (log.isDebugEnabled())
			log.debug("JMS Client stopped!");

		isStarted = false;
	}

	public JMSProtocolConfig getConfig() {
		return config;
	}

	/**
	 * Only swaps the config and mode; sessions and keys built from the old config stay until
	 * stop() and start().
	 */
	public void setConfig(ProtocolConfig config) {
		this.config = (JMSProtocolConfig) config;
		mode = config.getMode();
	}

	public int getProtocolMode() {
		return mode;
	}

	/**
	 * Fetch message from IBaseContext and parse the content as a JMS message,
	 * the content object is the actual message stored.
	 * 
	 * @return Object contains real message and should be further parsed.
	 */
	public Object receive(IBaseContext context) throws IOException {
		// Refuses to read before start(), recording error ESB-E-000042 on the context as well as
		// throwing.
		if (!isStarted()) {
			String msg = "协议没有启动，读取数据失败";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}

		// The raw JMS message must already be on the context under jmsRespMsg; its decoded body is
		// cast to a byte array for the response key parser.
		Message msg = (Message) context.getLocalizedValue("jmsRespMsg");
		Object obj = null;

		try {
			obj = JMSDataHandler.receiveMessage(msg);
			String getkey = CtxDispatcherFactory.getRespKeyParser().parseKey(
					(byte[]) obj, context);
			// NOTE: The parse exception is caught here instead of being
			// rethrown, so that the asynchronous handler thread stays alive.
			try {
				// A CtxDispatchException from an empty key or from get() marks the context with
				// isContextRuined and returns null instead of throwing.
				if (getkey == null || getkey.equals(""))
					throw new CtxDispatchException("Parse get-key failed!");

				CtxDispatcherFactory.getDispatcher().get(getkey, context);
			} catch (CtxDispatchException e) {
				e.printStackTrace();
				context.setLocalizedValue("isContextRuined", true);
				return null;
			}

			String corrid = msg.getJMSCorrelationID();
			((ITransferableContext) context).setDelocalizedValue(
					"JMSCorrelationID", corrid, PropertyType.RGLOBALVAR);

			String msgid = msg.getJMSMessageID();
			((ITransferableContext) context).setDelocalizedValue("JMSMessageID",
					msgid, PropertyType.RGLOBALVAR);

			// Response header entries are taken from the config as fixed values and written to the
			// context; nothing is read from the message properties.
			Map<String, String> header = config.getRespConfig().getPropHeader();
			if (header != null)
				for (String key : header.keySet()) {
					context.setDelocalizedValue(key, header.get(key));
				}
		} catch (JMSException e) {
			// JMSException is turned into IOException carrying the full exception text.
			throw new IOException("Read data from JMS message failed: "
					+ ExceptionHelper.fullPrintException(e));
		}

		if (log.isDebugEnabled())
			log.debug("JMSClient has received response message:\n"
					+ LogHelper.format2String(obj));

		return obj;
	}

	public Object send(IBaseContext context) throws IOException {
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}

		QueueSession session = null;
		QueueSender sender = null;

		Object body = ContextDataHelper.drawOriginalObject(context);
		JMSContext jmsContext = null;
		String msgid = null;
		String corrid = null;

		// Picks the request queue key by round robin; with a single queue, index 0 is always used.
		String reqKey = mod == 1 ? reqKeys.get(0) : reqKeys.get((int) (al
				.getAndIncrement() % mod));
		try {
			// The borrowed context is handed back in the finally block even when assembly, the
			// dispatcher or sending fails.
			jmsContext = JMSSessionPool.getInstance().get(reqKey);
			session = jmsContext.getSession();
			sender = jmsContext.getQueueSender();
			if (log.isDebugEnabled()) {
				log.debug("Session = " + session);
				log.debug("Queuename = "
						+ config.getReqConfig().getQueueName());
				log.debug("Sender = " + sender);
			}
			Message msg = JMSDataHandler.assembleMessage(session, body);
			Properties props = new Properties();
			Map<String, String> header = config.getReqConfig().getPropHeader();
			if (header != null)
				for (String key : header.keySet()) {
					props.setProperty(key, header.get(key));
				}

			switch (mode) {
			case 0: {
				// IDs are removed, not just read, so each is used for one send. Fallback order:
				// correlation ID, then message ID, then the context uuid; with only
				// JMSMessageID=M1 present, corrid becomes M1.
				msgid = context
						.getDelocalizedValues().remove("JMSMessageID");
				corrid = context
						.getDelocalizedValues().remove("JMSCorrelationID");
				if (corrid == null && msgid != null)
					corrid = msgid;

				if (corrid == null)
					corrid = context.getDelocalizedValue("uuid");

				break;
			}
			case 1: {
				msgid = context
						.getDelocalizedValues().remove("JMSMessageID");
				corrid = context
						.getDelocalizedValues().remove("JMSCorrelationID");
				if (corrid == null && msgid != null)
					corrid = msgid;

				if (corrid == null)
					corrid = context.getDelocalizedValue("uuid");

				// The dispatcher key is parsed from the serialized request body; receive() must
				// derive the same key from the reply for get() to find this context.
				String putKey = CtxDispatcherFactory.getReqKeyParser()
						.parseKey(ObjectHelper.objectToByteArray(body), context);
				if (putKey == null || putKey.equals(""))
					throw new CtxDispatchException("Parse put-key failed!");

				// A timeout already on the context is kept; otherwise the response read timeout is
				// used, or the container default when that is 0.
				if (context.getLocalizedValue("ctxTimeout") == null) {
					// Get timeout setting from config
					int readTimeout = (int) config.getRespConfig()
							.getReadTimeout();
					if (readTimeout == 0) { // Not set, get default timeout
						readTimeout = ContainerConfig.getInstance()
								.getTimeout();
					}
					context.setLocalizedValue("ctxTimeout", readTimeout);
				}

				// The context is registered before the message goes out, and a failure here throws
				// before anything is sent.
				CtxDispatcherFactory.getDispatcher().put(putKey, context);
				break;
			}
			case 2: {
				throw new IOException("Psuedo-Asynchrounous mode"
						+ " is not supported!");
			}
			}

			// Properties and explicit IDs are set last; per JMS the provider assigns JMSMessageID
			// on send, so replies are matched by correlation ID.
			JMSDataHandler.setMessageProperties(msg, props);
			if (msgid != null)
				msg.setJMSMessageID(msgid);
			if (corrid != null)
				msg.setJMSCorrelationID(corrid);

			JMSDataHandler.sendMessage(sender, msg);
			if (log.isDebugEnabled())
				log.debug("Send message finished!");
		} catch (JMSException e) {
			throw new IOException("JMS send error: "
					+ ExceptionHelper.fullPrintException(e));
		} catch (CtxDispatchException e) {
			throw new IOException("JMS send error: "
					+ ExceptionHelper.fullPrintException(e));
		} finally {
			if (log.isDebugEnabled())
				log.debug("Release session with key: " + reqKey);
			JMSSessionPool.getInstance().releaseSession(reqKey, jmsContext);
		}

		Object result = null;
		// Only mode 0 waits for a reply here; mode 1 returns null and the reply comes through the
		// listener registered in establish().
		if (mode == 0) {
			String respKey = mod2 == 1 ? respKeys.get(0) : respKeys
					.get((int) (al2.getAndIncrement() % mod2));
			QueueReceiver receiver = null;
			jmsContext = null;
			try {
				jmsContext = JMSSessionPool.getInstance().get(respKey);
				Queue rQueue = jmsContext.getRQueue();
				// filter; single quotes are doubled to keep the selector literal intact
				String selectorCorrid = corrid == null ? null : corrid.replace("'", "''");
				// A new receiver is made per call because the selector differs for each request;
				// it is closed in finally.
				receiver = jmsContext.getSession().createReceiver(rQueue,
						"JMSCorrelationID='" + selectorCorrid + "'");
				// receive(timeout) returns null when nothing arrives in time; per JMS a read
				// timeout of 0 waits with no limit here, unlike the mode 1 default.
				Message respMsg = receiver.receive(config.getRespConfig()
						.getReadTimeout());

				if (respMsg == null) {
					String emsg = "JMS response time out in "
							+ config.getRespConfig().getReadTimeout() + " ms";
					AdaptorHelper.setError(context, "ESB-E-000052", emsg);
					throw new IOException(emsg);
				}

				result = JMSDataHandler.receiveMessage(respMsg);
				if (log.isDebugEnabled())
					log.debug("JMSClient has received response message:\n"
							+ LogHelper.format2String(result));

				String respCorrid = respMsg.getJMSCorrelationID();
				if (respCorrid != null && !respCorrid.equals(""))
					((ITransferableContext) context).setDelocalizedValue(
							"JMSCorrelationID", respCorrid,
							PropertyType.RGLOBALVAR);

				String respMsgid = respMsg.getJMSMessageID();
				if (respMsgid != null && !respMsgid.equals(""))
					((ITransferableContext) context).setDelocalizedValue(
							"JMSMessageID", respMsgid, PropertyType.RGLOBALVAR);

				Map<String, String> respHeader = config.getRespConfig()
						.getPropHeader();
				if (respHeader != null)
					for (String key : respHeader.keySet()) {
						context.setDelocalizedValue(key, respHeader.get(key));
					}
			} catch (Exception e) {
				// Every failure, including the timeout above, is rewrapped with only its message
				// text.
				throw new IOException("JMS receive error: " + e.getMessage());
			} finally {
				if (log.isDebugEnabled())
					log.debug("Release session with key: " + respKey);
				// Close errors are ignored so the session is still released to the pool.
				if (receiver != null) {
					try {
						receiver.close(); // close receiver
					} catch (JMSException ex) {
					}
				}

				JMSSessionPool.getInstance().releaseSession(respKey, jmsContext);
			}
		}
		return result;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Sender pools are built when mode is 0 or IODirection is 2, receivers when mode is 0 or
	 * IODirection is 1. For example reqQueue "Q1;Q2" gives mod 2 and the keys Q1 plus URL and Q2
	 * plus URL.
	 */
	public void establish() throws ConnectException {
		JMSBaseConfig reqBC = config.getReqConfig();
		JMSBaseConfig respBC = config.getRespConfig();
		String respQueue = respBC.getQueueName();
		String reqQueue = reqBC.getQueueName();
		String respURL = respBC.getProviderUrl();
		String reqURL = reqBC.getProviderUrl();

		boolean setEListener = false;
		try {
			// Set up sender
			if (mode == 0
					|| config.getIODirection() == 2) {
				String[] queues = reqQueue.split(";");
				mod = queues.length;
				for (String queue : queues) {
					String reqKey = queue + reqURL;
					JMSDataSource reqDS = JMSSourceHandler
							.createSenderSessionPool(config, queue, reqKey,
									null);
					// Only the first data source created gets the exception listener, which points
					// back at this proxy.
					if (!setEListener) {
						reqDS.getConnection().setExceptionListener(
								new JMSExceptionListener(this));
						setEListener = true;
					}
					reqDSs.add(reqDS);
					reqKeys.add(reqKey);
				}
			}

			// Set up receiver
			if (mode == 0
					|| config.getIODirection() == 1) {
				// Mode 1 registers a listener with the connector so replies are pushed in; mode 0
				// only pools receiver sessions, and send() creates filtered receivers on demand.
				if (mode != 0) {
					String[] queues = respQueue.split(";");
					mod2 = queues.length;
					for (String queue : queues) {
						String respKey = queue + respURL;
						JMSDataSource respDS = JMSSourceHandler
								.registerListener(connector, config, queue,
										respKey, respBC.getSelector());
						respDSs.add(respDS);
						respKeys.add(respKey);
						if (!setEListener) {
							respDS.getConnection().setExceptionListener(
									new JMSExceptionListener(this));
							setEListener = true;
						}
					}
				} else {
					String[] queues = respQueue.split(";");
					mod2 = queues.length;
					for (String queue : queues) {
						String respKey = queue + respURL;
						JMSDataSource respDS = JMSSourceHandler
								.createReceiverSessionPool(config, queue,
										respKey, respBC.getSelector());
						respDSs.add(respDS);
						respKeys.add(respKey);
						if (!setEListener) {
							respDS.getConnection().setExceptionListener(
									new JMSExceptionListener(this));
							setEListener = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Pools already built for earlier queues are torn down before the error is rethrown as
			// ConnectException.
			destroy();
			throw new ConnectException(e);
		}
	}

	/**
	 * Pools are recycled by key before their data sources are closed, and the key lists are
	 * cleared so a later establish() starts from empty lists; with nothing built it does nothing.
	 */
	public void destroy() {
		for (String key : reqKeys)
			JMSSessionPool.getInstance().recycle(key);
		for (String key : respKeys)
			JMSSessionPool.getInstance().recycle(key);

		while (reqDSs.size() > 0)
			reqDSs.remove(0).close();

		while (respDSs.size() > 0)
			respDSs.remove(0).close();

		reqKeys.clear();
		respKeys.clear();
	}

	/**
	 * Reconnect interval in milliseconds, 5000 unless setInterval() changes it.
	 */
	public long getInterval() {
		return recInterval;
	}

	public void setInterval(long interval) {
		recInterval = interval;
	}
}
