/*
 * Server-side connector that moves messages through in-process shared queues. setConfig stores the
 * protocol config and fetches the ring of public service queues; start then launches one
 * QueueListener thread per queue in that ring, and each listener takes InnerMessages, rebuilds a
 * context and hands it to the adaptor frame. send goes the other way, wrapping a context's message
 * and copied properties into an InnerMessage and adding it to a queue chosen by publicServiceType.
 * setConfig must come before start, since the ring is fetched only there.
 */
package com.dc.esb.container.protocol.memory;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.esb.container.sclite.ProtocolManagerContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryQueueServerConnector implements IServerConnector {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MemoryQueueServerConnector.class);
	/**
	 * Guards start and stop so repeated calls neither spawn a second set of listeners nor stop
	 * twice.
	 */
	private boolean isStarted = false;

	private CircleLinked<BlockingQueueAgent<InnerMessage>> reqMQ;

	/**
	 * One listener per queue, created by start; stays null when the ring is absent or empty, which
	 * stop tolerates.
	 */
	private QueueListener[] listenerThreads;

	private ProtocolConfig config;

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = config;

		reqMQ = SharedQueueManager.getInstance().getPublicServiceMQ();

	}

	@Override
	public ProtocolConfig getConfig() {
		return this.config;
	}

	@Override
	public void start() throws ConnectException {
		if (!isStarted) {
			startMemoryQueueListener();
			isStarted = true;
		}
	}

	/**
	 * Only clears each listener's flag; a listener notices on its next loop check, after the
	 * message it is handling.
	 */
	@Override
	public void stop() throws ConnectException {
		if (isStarted) {
			if (listenerThreads != null && listenerThreads.length > 0) {
				for (QueueListener queueListener : listenerThreads) {
					queueListener.stop();
				}
			}

			isStarted = false;
		}
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public int getProtocolMode() {
		return config.getMode();
	}

	/**
	 * Always returns null.
	 */
	@Override
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	/**
	 * Routes the context's original message to the next queue of the ring named by
	 * publicServiceType, compared ignoring case; the InnerMessage carries the immuneServiceid
	 * value and a copy of the context's delocalized properties. A type matching none of the eight
	 * names leaves queue null and nothing is enqueued; either way the method returns null.
	 */
	@Override
	public Object send(IBaseContext context) throws IOException {

		BlockingQueueAgent<InnerMessage> queue = null;
		String serviceName = context.getDelocalizedValue("immuneServiceid");
		Object msg = ContextDataHelper.drawOriginalObject(context);
		ITransferableContext transContext = (ITransferableContext) context;
		String pubilcServiceType = context.getDelocalizedValue("publicServiceType");
		InnerMessage innerMessage = new InnerMessage(serviceName, msg, null,
				deepCopy(transContext.getDelocalizedBeans()));
		if (pubilcServiceType.equalsIgnoreCase("proxy")) {
			queue = SharedQueueManager.getInstance().getProxyServiceMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("reversal")) {
			queue = SharedQueueManager.getInstance().getReversalServiceMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("journalIN")) {
			queue = SharedQueueManager.getInstance().getINJournalServiceMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("journalOUT")) {
			queue = SharedQueueManager.getInstance().getOUTJournalServiceMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("storeforward")) {
			queue = SharedQueueManager.getInstance().getStoreForwardMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("reversalres")) {
			queue = SharedQueueManager.getInstance().getReversalResServiceMQ().next();
		} else if (pubilcServiceType.equalsIgnoreCase("negativereversal")) {
			queue = SharedQueueManager.getInstance().getNegativereversalQueue().next();
		} else if (pubilcServiceType.equalsIgnoreCase("bridage")) {
			queue = SharedQueueManager.getInstance().getBridage().next();
		}
		if (queue != null) {
			try {
				// Any failure while adding is printed and swallowed; the caller still gets null.
				queue.getQueue().add(innerMessage);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds a new map with a fresh PropertyBean per entry holding the same name, value, type and
	 * depth, so later changes to the sender's map or bean objects do not reach the queued message.
	 */
	private static Map<String, PropertyBean> deepCopy(
			Map<String, PropertyBean> source) {
		Map<String, PropertyBean> des = new HashMap<String, PropertyBean>();
		Set<Map.Entry<String, PropertyBean>> entrySet = source.entrySet();
		for (Map.Entry<String, PropertyBean> entry : entrySet) {
			String key = entry.getKey();
			PropertyBean bean = entry.getValue();

			PropertyBean newBean = new PropertyBean(bean.getName(),
					bean.getValue(), bean.getType(), bean.getDepth());
			des.put(key, newBean);
		}

		return des;
	}

	/**
	 * Calls next() once per counted entry, relying on the ring to hand out its queues in turn, and
	 * starts each listener on its own thread.
	 */
	private void startMemoryQueueListener() {
		if (reqMQ != null && reqMQ.getSize() > 0) {
			int qCount = reqMQ.getSize();
			listenerThreads = new QueueListener[qCount];
			for (int i = 0; i < qCount; i++) {
				BlockingQueueAgent<InnerMessage> queue = reqMQ.next();
				listenerThreads[i] = new QueueListener(queue);
				new Thread(listenerThreads[i]).start();
			}
		}
	}

	/**
	 * Worker bound to one queue; it loops until stop clears started, and an exception while
	 * handling one message is printed and the loop moves to the next.
	 */
	class QueueListener implements Runnable {
		private boolean started = true;
		private BlockingQueueAgent<InnerMessage> queue;

		public QueueListener(BlockingQueueAgent<InnerMessage> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			while (started) {
				try {
					InnerMessage innerMsg = (InnerMessage) queue.getQueue().remove();
					Map<String, PropertyBean> delocalized = innerMsg
							.getDelocalized();
					IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
					ITransferableContext context = (ITransferableContext) frame
							.createContext();
					context.setDelocalizedBeans(delocalized);
					// Exposes the receiving connector to the frame under the key connector.
					context.setLocalizedValue("connector",
							MemoryQueueServerConnector.this);
					Object msg = innerMsg.getMsg();
					IServiceDataObject data = null;
					// A service data object goes to the frame as data; anything else is injected
					// as original data with isThrough set to true, and data stays null.
					if (msg instanceof IServiceDataObject) {
						data = (IServiceDataObject) msg;
					} else {
						ContextDataHelper.injectOriginalData(context, msg);
						context.setDelocalizedValue("isThrough", "true",
								PropertyType.RGLOBALVAR);
					}
					String channelName = context
							.getDelocalizedValue("immuneChannelid");
					if (channelName == null || channelName.equals("")) {
						// without an explicit channel, the protocol must be bound to exactly one
						ProtocolManagerContainer protocolMapping = ProtocolManagerContainer
								.getInstance();
						List<String> channelList = protocolMapping
								.getChannelOnConfig(config.getID());
						// With zero or several bound channels the choice is ambiguous, so an error
						// is logged and the message is skipped without reaching the frame.
						if (channelList != null && channelList.size() == 1) {
							channelName = channelList.get(0);
							context.setDelocalizedValue("immuneChannelid",
									channelName, PropertyType.CONSTANT);
						} else {
							log.error("协议"
									+ config.getProtocolName()
									+ "没有绑定渠道或者绑定多个渠道");
							continue;
						}
					} else {
						// An explicit channel is also recorded as LogicChannel.
						context.setDelocalizedValue("LogicChannel",
								channelName, PropertyType.RGLOBALVAR);
					}
					// Hands the context to the frame with the protocol's configured mode.
					frame.incomming(context, data, config.getMode());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void stop() {
			started = false;
		}
	}

}
