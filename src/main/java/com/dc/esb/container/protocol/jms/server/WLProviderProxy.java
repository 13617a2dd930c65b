/*
 * Serves one JMS connector through queue-based JMS data sources. establish registers a listener
 * for each request queue and a sender session pool for each response queue, keyed by queue name
 * plus provider URL, and destroy recycles and closes them. start and stop guard these with a
 * started flag that receive and send check before doing any work. receive extracts the payload and
 * properties of the request message that the listener stored under "jmsReqMsg". send assembles the
 * reply, sets its correlation ID per mode and sends it through a pooled QueueSender.
 */
package com.dc.esb.container.protocol.jms.server;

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
import com.dc.esb.container.protocol.jms.JMSBaseConfig;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.JMSExceptionListener;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSSourceHandler;
import com.dc.esb.container.protocol.jms.util.JMSContext;
import com.dc.esb.container.protocol.jms.util.JMSDataSource;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

class WLProviderProxy implements ConnectorProxy, Reconnectable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			WLProviderProxy.class);
	/**
	 * Handed to every request listener registration; its config and mode seed the fields below.
	 */
	private IConnector connector = null;
	private JMSProtocolConfig config;
	/**
	 * Returned by getInterval; starts at 5 * 1000 and changes only via setInterval.
	 */
	private long recInterval = 5 * 1000;
	/**
	 * Data sources created in establish, one per queue in each direction; destroy closes and
	 * removes all of them.
	 */
	private List<JMSDataSource> reqDSs = new ArrayList<JMSDataSource>();
	private List<JMSDataSource> respDSs = new ArrayList<JMSDataSource>();
	/**
	 * Counter for spreading sends; getAndIncrement gives each concurrent send its own value.
	 */
	private AtomicLong ai = new AtomicLong();
	/**
	 * Count of response queues from establish. With 2 queues, sends alternate between respKeys
	 * indexes 0 and 1; with 1, index 0 is used and the counter stays still.
	 */
	private int mod = 1;
	/**
	 * Keys of the form queue name plus provider URL, in the order the queues were listed; used for
	 * pool lookups in send and destroy.
	 */
	private List<String> reqKeys = new ArrayList<String>();
	private List<String> respKeys = new ArrayList<String>();
	/**
	 * Drives the switches in receive, send and establish: 0 opens both directions, other values
	 * defer to the IO direction, and 2 makes message handling throw.
	 */
	private int mode;
	/**
	 * Becomes true only after establish completes, so a start that fails can simply be retried.
	 */
	private boolean isStarted = false;

	/**
	 * The connector's config must be a JMSProtocolConfig or the cast throws.
	 */
	WLProviderProxy(IConnector connector) {
		this.connector = connector;
		this.config = (JMSProtocolConfig) connector.getConfig();
		this.mode = connector.getProtocolMode();
	}
    /**
     * Synchronized with stop so two callers cannot both run establish; a repeat call while started
     * returns at once.
     */
    @Override
	public synchronized void start() throws ConnectException {
		if (isStarted()) {
			return;
		}
		establish();
		if (log.isDebugEnabled()) {
			log.debug("Start JMS server successfully......");
		}
		isStarted = true;
	}
    /**
     * Calls destroy before clearing the flag; does nothing if the proxy is not started.
     */
    @Override
	public synchronized void stop() {
		if (!isStarted()) {
			return;
		}
		destroy();
		if (log.isDebugEnabled()) {
			log.debug("Stop JMS server successfully......");
		}
		isStarted = false;
	}
    /**
     * Throws and sets an error code in the context unless started. The request properties are read
     * first, and configured request headers replace same-named ones. Mode 1 also stores the
     * message ID and any correlation ID for the later reply. Each property lands in the context as
     * RGLOBALVAR, and a JMSException is rethrown as IOException with the full trace.
     */
    @Override
	public Object receive(IBaseContext context) throws IOException {
		if (!isStarted()) {
			String msg = "\u534f\u8bae\u6ca1\u6709\u542f\u52a8\uff0c\u8bfb\u53d6\u6570\u636e\u5931\u8d25";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}
		Message msg = (Message) context.getLocalizedValue("jmsReqMsg");
		Object obj = null;
		try {
			obj = JMSDataHandler.receiveMessage(msg);
			HashMap<String, String> props = JMSDataHandler.drawMessageProperties(msg);
			Map<String, String> reqProps = config.getReqConfig().getPropHeader();
			if (reqProps != null) {
				props.putAll(reqProps);
			}
			switch (mode) {
			case 1:
				// Kept so that send in mode 1 has the message ID to fall back on when no
				// correlation ID came in.
				props.put("JMSMessageID", msg.getJMSMessageID());
				String corrID = msg.getJMSCorrelationID();
				if (corrID != null) {
					props.put("JMSCorrelationID", corrID);
				}
				break;
			case 2:
				throw new IOException(
						"Psuedo-Asynchronous mode is not supported for JMS server......");
			default:
				break;
			}
			for (String key : props.keySet()) {
				((ITransferableContext) context).setDelocalizedValue(
						key, props.get(key),
						PropertyType.RGLOBALVAR);
			}
			if (log.isDebugEnabled()) {
				log.debug("JMSServer has received request message:\n"
						+ LogHelper.format2String(obj));
			}
		} catch (JMSException e) {
			throw new IOException("JMS receive error: "
					+ ExceptionHelper.fullPrintException(e));
		}
		return obj;
	}
    /**
     * Sends the reply built from the context's original object and returns null. A null payload is
     * rejected with an error code. The properties combine the context values with the configured
     * response headers, and the correlation ID depends on the mode.
     */
    @Override
	public Object send(IBaseContext context) throws IOException {
		if (!isStarted()) {
			String msg = "\u534f\u8bae\u6ca1\u6709\u542f\u52a8\uff0c\u53d1\u9001\u6570\u636e\u5931\u8d25";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		Object obj = ContextDataHelper.drawOriginalObject(context);
		if (obj == null) {
			String emsg = "The message to be sent is null, send failed!";
			AdaptorHelper.setError(context, "ESB-E-000043", emsg);
			throw new IOException(emsg);
		}
		Properties props = new Properties();
		// Loaded before the response headers so configured headers override context values with
		// the same name.
		props.putAll(context.getDelocalizedValues());

		// spread responses over the configured queues in round-robin order
		String respKey = (mod == 1) ? respKeys.get(0)
				: respKeys.get((int) (ai.getAndIncrement() % mod));
		// Borrowed before the try block; the finally clause below gives back only a session
		// actually obtained here.
		JMSContext jmsContext = JMSSessionPool.getInstance().get(
				respKey);
		QueueSession session = jmsContext.getSession();
		Map<String, String> propHeader = config.getRespConfig().getPropHeader();
		if (propHeader != null) {
			props.putAll(propHeader);
		}
		try {
			Message msg = JMSDataHandler.assembleMessage(session, obj);
			JMSDataHandler.setMessageProperties(msg, props);
			String corrID = null;
			switch (mode) {
			// Order of preference is the context's correlation ID, then the request's correlation
			// ID, then the request's message ID. A request with message ID "ID:4" and no
			// correlation ID yields a reply correlated to "ID:4".
			case 0:
				corrID = context.getDelocalizedValue("JMSCorrelationID");
				if (corrID == null) {
					Message oldmsg = (Message) context
							.getLocalizedValue("jmsReqMsg");
					corrID = oldmsg.getJMSCorrelationID();
					corrID = corrID == null ? oldmsg.getJMSMessageID() : corrID;
				}
				msg.setJMSCorrelationID(corrID);
				break;
			case 1:
				// Uses what receive stored in mode 1; if neither ID is present the send fails
				// instead of going out uncorrelated.
				corrID = context
						.getDelocalizedValue("JMSCorrelationID");
				if (corrID == null) {
					corrID = context
							.getDelocalizedValue("JMSMessageID");
					if (corrID == null) {
						throw new IOException(
								"Can not find JMSCorrelationID in context, send JMS Message error!");
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Set JMSCorrelationID as " + corrID);
				}
				msg.setJMSCorrelationID(corrID);
				break;
			case 2:
				throw new IOException(
						"Psuedo-Asynchronous mode is not supported for JMS server......");
			default:
				break;
			}
			QueueSender sender = jmsContext.getQueueSender();
			sender.send(msg);
		} catch (JMSException e) {
			throw new IOException("JMS send error: "
					+ ExceptionHelper.fullPrintException(e));
		} finally {
			// Releases under the key used to borrow, so a failed send still returns its session to
			// the pool.
			if (jmsContext != null) {
				JMSSessionPool.getInstance().releaseSession(respKey,
						jmsContext);
			}
		}
		return null;
	}

	/**
	 * Swaps in a new config and mode; open queues stay as they are until the next establish.
	 */
	public void setConfig(ProtocolConfig config) {
		this.config = (JMSProtocolConfig) config;
		this.mode = config.getMode();
	}

	public ProtocolConfig getConfig() {
		return this.config;
	}
    @Override
	public boolean isStarted() {
		return isStarted;
	}
    @Override
	public void establish() throws ConnectException {
		JMSBaseConfig respBC = config.getRespConfig();
		JMSBaseConfig reqBC = config.getReqConfig();
		String respQueue = respBC.getQueueName();
		String reqQueue = reqBC.getQueueName();
		String respURL = respBC.getProviderUrl();
		String reqURL = reqBC.getProviderUrl();
		boolean setEListener = false;
		try {
			if ((mode == 0)
					|| (config.getIODirection() == 1)) {
				String[] queues = reqQueue.split(";");
				for (String queue : queues) {
					String reqKey = queue + reqURL;
					JMSDataSource reqDS = JMSSourceHandler.registerListener(
							this.connector, config, queue, reqKey,
							reqBC.getSelector());
					reqDSs.add(reqDS);
					reqKeys.add(reqKey);
					if (!setEListener) {
						reqDS.getConnection().setExceptionListener(
								new JMSExceptionListener(this));
						setEListener = true;
					}
				}
			}
			if ((mode == 0)
					|| (config.getIODirection() == 2)) {
				String[] queues = respQueue.split(";");
				// Kept equal to the number of response keys added below so send's modulo index
				// always lands inside respKeys.
				mod = queues.length;
				for (String queue : queues) {
					String respKey = queue + respURL;
					JMSDataSource respDS = JMSSourceHandler
							.createSenderSessionPool(config, queue, respKey,
									null);
					respDSs.add(respDS);
					respKeys.add(respKey);
					if (!setEListener) {
						respDS.getConnection().setExceptionListener(
								new JMSExceptionListener(this));
						setEListener = true;
					}
				}
			}
		} catch (Exception e) {
			log.error("Start JMS server failed!", e);
			destroy();
			throw new ConnectException(e);
		}
	}
    @Override
	public void destroy() {
		for (String key : reqKeys) {
			JMSSessionPool.getInstance().recycle(key);
		}
		for (String key : respKeys) {
			JMSSessionPool.getInstance().recycle(key);
		}
		while (reqDSs.size() > 0) {
			reqDSs.remove(0).close();
		}
		while (respDSs.size() > 0) {
			respDSs.remove(0).close();
		}
		reqKeys.clear();
		respKeys.clear();
	}
    @Override
	public long getInterval() {
		return recInterval;
	}
    @Override
	public void setInterval(long interval) {
		recInterval = interval;
	}
}
