/*
 * Demo JMS responder that listens on an input queue and answers each message by sending the fixed
 * MessageBean.mqResp text to an output queue. The reply carries the request's string properties
 * and correlation ID. Connection settings sit in fields with defaults. start() replaces them from
 * mqserver.properties under the install root, and start(...) replaces them from its arguments.
 * init must run after the settings are in place, because it builds the sender and receiver from
 * them. The inner receiver replies through the outer sender field.
 */
package com.dc.esb.monitor.demo.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.demo.utils.MessageBean;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.communication.MQMessageReceiverImpl;
import com.renribex.impls.esb.communication.MQMessageSenderImpl;
import com.renribex.interfaces.esb.IAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.NamingException;

public class JMSServer {

	/**
	 * Provider URL and JNDI factory start empty and are filled from the properties file or the
	 * start arguments.
	 */
	private String providerURL = "";
	private String inQueueName = "business.in";
	private String outQueueName = "business.out";
	private String jndiContextFactory = "";
	private String connectionFactory = "SYSTEM.DEF.SVRCONN";
	private MQMessageReceiverImpl receiver = null;
	private MQMessageSenderImpl sender = null;
	/**
	 * Charset used only to decode the incoming body for logging; the reply bytes use the platform
	 * default.
	 */
	private String encoding = "utf-8";

	/**
	 * Keys looked up in mqserver.properties.
	 */
	private static final String INQUEUE = "inqueue";
	private static final String OUTQUEUE = "outqueue";
	private static final String PROVIDER_URL = "providerurl";
	private static final String JNDICONTEXTFACTORY = "jndicontextfactory";
	private static final String CONNECTIONFACTORY = "connectionfactory";

	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			JMSServer.class);

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getInQueueName() {
		return inQueueName;
	}

	public void setInQueueName(String inQueueName) {
		this.inQueueName = inQueueName;
	}

	public String getOutQueueName() {
		return outQueueName;
	}

	public void setOutQueueName(String outQueueName) {
		this.outQueueName = outQueueName;
	}

	public String getJndiContextFactory() {
		return jndiContextFactory;
	}

	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * If the properties file cannot be read, the IOException is swallowed and init is skipped, so
	 * start returns normally without opening any queue.
	 */
	public void start() throws NamingException, JMSException {
		try {
			loadConf();
			init();
		} catch (IOException e) {
			// there is no file named mqserver.properties in conf file
		}
	}

	/**
	 * Sets all five settings from the arguments without reading the properties file, then
	 * connects.
	 */
	public void start(String providerURL, String jndiContextFactory,
			String inQueueName, String outQueueName, String connectionFactory)
			throws NamingException, JMSException {
		this.providerURL = providerURL;
		this.jndiContextFactory = jndiContextFactory;
		this.inQueueName = inQueueName;
		this.outQueueName = outQueueName;
		this.connectionFactory = connectionFactory;
		init();
	}

	/**
	 * Each key missing from the file sets its field to null, replacing the default, because
	 * getProperty returns null. The stream is closed in finally even when load fails.
	 */
	private void loadConf() throws IOException {
		Properties pro = new Properties();
		String confPath = ESBConfig.getConfig().getInstallRoot()
				+ File.separator + "conf" + File.separator
				+ "mqserver.properties";
		InputStream in = null;
		try {
			if (logger.isInfoEnabled()) {
				logger.info("begin to load mqserver.properties from "
						+ confPath);
			}
			in = new FileInputStream(new File(confPath));
			pro.load(in);
			if (logger.isInfoEnabled()) {
				logger.info("load mqserver.properties from " + confPath
						+ " finish.");
			}
			providerURL = pro.getProperty(PROVIDER_URL);
			jndiContextFactory = pro.getProperty(JNDICONTEXTFACTORY);
			inQueueName = pro.getProperty(INQUEUE);
			outQueueName = pro.getProperty(OUTQUEUE);
			connectionFactory = pro.getProperty(CONNECTIONFACTORY);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * The sender is created before receiver.start(), so it already exists when onMessage uses it
	 * to send a reply.
	 */
	private void init() throws NamingException, JMSException {
		sender = new MQMessageSenderImpl();
		IAddress outAddr = new Address(this.jndiContextFactory, providerURL,
				connectionFactory, this.outQueueName);
		sender.init(outAddr, "");
		receiver = new MQMessageReceiver();
		IAddress inAddr = new Address(this.jndiContextFactory, providerURL,
				connectionFactory, this.inQueueName);
		receiver.init(null, inAddr, null);
		receiver.start();
	}

	/**
	 * Inner class so onMessage can reach the outer sender and encoding fields.
	 */
	class MQMessageReceiver extends MQMessageReceiverImpl implements
			MessageListener {

		public MQMessageReceiver() {
			super();
		}

		@Override
		public void onMessage(Message msg) {
			// The body is read only when info logging is on; an unknown charset silently drops the
			// log line.
			if (logger.isInfoEnabled()) {
				try {
					logger.info("the request msg is "
							+ new String(getMessageBody(msg), encoding));
				} catch (UnsupportedEncodingException e) {
				}
			}
			String mqRes = MessageBean.mqResp;
			if (logger.isInfoEnabled()) {
				logger.info("begin to send response " + mqRes);
			}
			Properties properties;
			try {
				properties = getProperties(msg);
				// The reply is encoded with the platform default charset and sent with the
				// request's correlation ID. On a JMSException the error is printed and that
				// message gets no reply.
				sender.send(mqRes.getBytes(), properties,
						msg.getJMSCorrelationID());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies every message property by name; getStringProperty converts non-string values to
		 * text under the JMS conversion rules.
		 */
		public Properties getProperties(Message msg) throws JMSException {
			Properties h = new Properties();
			for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				h.put(key, msg.getStringProperty(key));
			}
			return h;
		}

		/**
		 * Casts to BytesMessage, so another message type raises a ClassCastException that is not
		 * caught here. The array is sized to the body length and readBytes fills it until it
		 * returns -1. The chunks are gathered in a stream and returned as one array.
		 */
		private byte[] getMessageBody(Message msg) {
			byte[] bytes = null;
			try {
				long bodyLength = ((BytesMessage) msg).getBodyLength();
				bytes = new byte[(int) bodyLength];
				// A zero-length body skips reading and returns the empty array.
				if (bodyLength != 0) {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					long len = 0l;
					while ((len = ((BytesMessage) msg).readBytes(bytes)) != -1) {
						bout.write(bytes, 0, (int) len);
					}
					bytes = bout.toByteArray();
				}
			} catch (JMSException e) {
				e.printStackTrace();
			}
			return bytes;
		}
	}
}
