/*
 * Receives MOM messages and hands each one to the adaptor frame inside a new context. Each message
 * is first offered to the cumulate check and, when health detection is enabled, to the health
 * detector, and either one can consume it. Otherwise the protocol mode decides between a plain and
 * a cached context. The raw message and this connector are stored in the context, the channelid
 * and dual_distinct_to properties are copied over, and the frame's incomming call takes over.
 */
package com.dc.esb.container.protocol.jms.server;

import com.dc.esb.container.adaptor.CumulateMessageHelper;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.health.interfaces.io.MessageSourceBean;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;

public class MOMServerListener implements ReceiverListener {
	private IConnector connector = null;

	private static final MyLog log = MyLogHelper.getFactory().getLog(MOMServerListener.class);
	private ThreadGroup group;

	public MOMServerListener(IConnector conn) {
		this.connector = conn;
		// The group name is built from the protocol name; a protocol named X gives "Thread-X-TG".
		this.group = new ThreadGroup("Thread-" + conn.getConfig().getProtocolName().concat("-").concat("TG"));
	}

	public void onMessage(MessageServerBytesMessage message) {
		this.processMessage(message);
	}

	private void processMessage(MessageServerBytesMessage message) {

		if (log.isDebugEnabled()) {
			log.debug("MOMServerListener received a message " + message);
		}
        // A message that the cumulate check claims stops here and never reaches the frame.
        if(judge(message)){
            return;
        }
		if (PHealthDetConfig.getConfig().isOpen()) {
			MessageSourceBean bean = null;
			IConnector retConn = null;
			// The health detector needs a response key to reply through. In mode 0 this connector
			// owns the response pools. In other modes, the replying connector is found by the
			// detectid property, or else through the channelid property, where the entry at index
			// 1 of the mapped configs names the connector.
			if (0 == connector.getProtocolMode()) {
				retConn = connector;
			} else {
				try {
					String detectid = message.getStringProperty("detectid");
					if (detectid != null) {
						retConn = ProtocolManagerContainer.getInstance().getRuntimeConnector(detectid);
					} else {
						String channelid = message.getStringProperty("channelid");
						if (channelid == null) {
							log.warn("channelid is empty, can not locate sender");
						} else {
							String[] configs = ProtocolManagerContainer.getInstance()
									.getConfigsOnChannel(channelid);
							if (configs != null) {
								retConn = ProtocolManagerContainer.getInstance().getRuntimeConnector(configs[1]);
							} else {
								log.warn("Can not find any connector mapped on " + channelid);
							}
						}
					}

				} catch (JMSException e) {
					e.printStackTrace();
				}
			}

			if (retConn != null) {
				// The cast requires the found connector to be a JMSServerConnector whose proxy is
				// a MOMProviderProxy.
				MOMProviderProxy proxy = (MOMProviderProxy) (((JMSServerConnector) retConn).getProxy());
				List<String> keys = proxy.getRespKeys();
				// An empty key list means the proxy has no response pools yet, so it is started;
				// keys is the proxy's live list and reflects that start. start does nothing if the
				// proxy is already flagged as started.
				if (keys.size() == 0) {
					try {
						proxy.start();
					} catch (ConnectException e) {
						log.error("Failed to start the replying proxy", e);
					}
				}
				if (!keys.isEmpty()) {
					bean = new MessageSourceBean(keys.get(0), message, true);
				}
			}

			// The message goes on to normal processing unless a bean was built and the detector
			// reports that it handled the message.
			if (bean != null && PHealthDetector.dectect(message, bean, ProtocolType.MOM)) {
				return;
			}

		}
		IBaseContext context = null;
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		// Modes 0 and 1 get a plain context and mode 2 gets a cached one.
		switch (connector.getProtocolMode()) {
		case 0:
		case 1:
			context = frame.createContext();
			break;
		case 2:
			context = frame.createCachedContext();
			break;
		}

		String logicChannel = null;
		try {
			logicChannel = message.getStringProperty("channelid");
			if (logicChannel != null) {
				AdaptorHelper.setLogicChannel(context, logicChannel);
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}

		// MOMProviderProxy.receive reads the message from jmsReqMsg, and in mode 0 send reads the
		// original request from it too.
		context.setLocalizedValue("jmsReqMsg", message);
		context.setLocalizedValue("connector", this.connector);
		String distinct_to;
		try {
			// dual_distinct_to is copied as a constant context value only when the message carries
			// it.
			distinct_to = message.getStringProperty("dual_distinct_to");
			if (distinct_to != null) {
				((ITransferableContext) context).setDelocalizedValue("dual_distinct_to", distinct_to,
						PropertyType.CONSTANT);
			}
			if (log.isDebugEnabled())
				log.debug("message received from [" + distinct_to + "]");
		} catch (JMSException e) {
			e.printStackTrace();
		}

		frame.incomming(context, null, connector.getProtocolMode());
	}
    /**
	 * 判断是否为需要累积的消息
	 * @param message
	 * @return
	 */
	private boolean judge(MessageServerBytesMessage message) {
		// Only the non-null string values of the message's properties are copied into the
		// Properties given to the helper.
		try {
			Properties pro = new Properties();
			Enumeration e;
			if (message != null) {
				e = message.getPropertyNames();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String value = message.getStringProperty(key);
					if (value != null) {
						pro.setProperty(key, value);
					}
				}
			}
			IESBConfig config = ESBConfig.getConfig();
			boolean isCumulate = CumulateMessageHelper.isCumulate(pro, config.getNodeType(), config);
			if(!isCumulate){
				return false;
			}
			return true;

		} catch (Throwable e) {
			// Any error, including throwables that are not Exceptions, is logged and treated as
			// not cumulative, so the message is still processed rather than lost.
			log.error("deal cumulate message error,do not discard the message!", e);
		}
		return false;
	}
}
