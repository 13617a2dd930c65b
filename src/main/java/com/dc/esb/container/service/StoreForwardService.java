package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBusinessService;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.sclite.PoolableBaseContext;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.topic.messageQuery.SubMessageBean;
import com.dc.esb.storeforward.mould.Orimessage;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store-and-forward services of the STOREFORWARD container, under the ids that
 * StoreForwardIdentifyService gives a topic's requests (the flow's current service):
 * StoreForwardService keeps the request in the store (storeforward/ under the install root) and
 * forwards it at once; AsynStoreForwardService keeps it and answers, and forwards it from the store's
 * timer. The request is a topic message, one sub-message for each of the topic's subscribers (the
 * topic's service when it names none), each forwarded one way through the router
 * (ConsumerClientService) to its subscriber; one that fails is tried again after the topic's interval
 * (seconds) up to its retry count. A forwarded request stays in the store as .forwarded, one with a
 * sub-message not forwarded as .stored.
 * The store keeps the messages and sub-messages as the console reads them (Orimessage,
 * SubMessageBean), rows of topicmessage and topicsubmessage in the console database (its templates
 * in conf/dbtemplate.xml), with their status: STORED while a sub-message waits, SUCCESS once it is
 * forwarded, FAILED once its tries are spent or its forwarding is stopped. The console's commands
 * reach the store through {@link #resend}, {@link #stop} and {@link #setScanning}.
 */
public class StoreForwardService implements IBusinessService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardService.class);

	private static final Timer timer = new Timer("storeforward", true);

	/** The messages with a sub-message not forwarded, by id: those that resend and stop reach. */
	private static final Map<String, Message> held = new ConcurrentHashMap<String, Message>();

	/** Whether the store's timer forwards (the console's scanner status); while it is off, sub-messages wait. */
	private static volatile boolean scanning = true;

	private static boolean connected = false;

	private boolean started = false;

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		ITransferableContext transContext = (ITransferableContext) context;
		String service = context.getDelocalizedValue("immuneConvertServiceid");
		String id = UUID.randomUUID().toString();
		File stored = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "storeforward", id + ".stored");
		byte[] content;
		try {
			content = bytes(data, context);
			stored.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(stored);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new InvokeException(e);
		}
		if (log.isInfoEnabled()) {
			log.info("Stored a request of topic " + context.getDelocalizedValue("topic") + " for " + service + " in " + stored);
		}
		AdaptorHelper.setServiceid(context, service);
		transContext.setDelocalizedValue("noReturn", "true", PropertyType.CONSTANT);
		Message message = new Message(id, data, transContext, stored, content);
		held.put(id, message);
		for (Forward forward : message.forwards) {
			if ("AsynStoreForwardService".equals(context.getLocalizedValue("currentid"))) {
				forward.schedule(0);
			} else if (!forward.forward(false) && !ESBCodes.isSuccessful(message.context)) {
				AdaptorHelper.setError(context, message.context.getDelocalizedValue("code"), message.context.getDelocalizedValue("message"));
			}
		}
		return data;
	}

	/** The console's resend: the message's sub-messages not forwarded are forwarded now; false when none is held or one fails. */
	public static boolean resend(String id) {
		Message message = held.get(id);
		boolean sent = message != null;
		for (int i = 0; message != null && i < message.forwards.size(); i++) {
			synchronized (message) {
				if (!"SUCCESS".equals(message.forwards.get(i).row.getMessagestatus())) {
					sent &= message.forwards.get(i).forward(true);
				}
			}
		}
		return sent;
	}

	/** The console's stop: the message's waiting sub-messages are forwarded no more (FAILED); false when none waits. */
	public static boolean stop(String id) {
		Message message = held.get(id);
		boolean stopped = false;
		if (message != null) {
			synchronized (message) {
				for (Forward forward : message.forwards) {
					if ("STORED".equals(forward.row.getMessagestatus())) {
						forward.cancel();
						forward.row.setMessagestatus("FAILED");
						forward.row.setResponsemesage("stopped");
						forward.update();
						stopped = true;
					}
				}
				message.update();
			}
		}
		return stopped;
	}

	public static boolean isScanning() {
		return scanning;
	}

	/** Turns the store's timer off or on; on, it forwards the sub-messages that waited. */
	public static void setScanning(boolean on) {
		scanning = on;
		for (Message message : on ? held.values() : new ArrayList<Message>()) {
			synchronized (message) {
				for (Forward forward : message.forwards) {
					if (forward.waiting) {
						forward.schedule(0);
					}
				}
			}
		}
	}

	/** What ConsumerClientService sends: the original bytes in pass-through, else the SDO's. */
	private static byte[] bytes(IServiceDataObject data, IBaseContext context) throws IOException {
		Object original = ContextDataHelper.drawOriginalObject(context);
		if (original != null || data == null) {
			return original == null ? new byte[0] : ObjectHelper.objectToByteArray(original);
		}
		return DataFactory.getSDOHelper().save(data, AdaptorHelper.makeSDOConvertHeader(context));
	}

	private static int number(IBaseContext context, String key) {
		try {
			return Integer.parseInt(context.getDelocalizedValue(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	/** Writes a row of the store through the console database's template, once DBConnection has read the templates. */
	private static void row(String template, Object... values) {
		try {
			synchronized (StoreForwardService.class) {
				if (!connected) {
					DBConnection.init();
					connected = true;
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			for (int i = 0; i < values.length; i += 2) {
				params.put((String) values[i], text((String) values[i + 1]));
			}
			DBProcessHelper.execute(new DBGhost(template, params));
		} catch (Exception e) {
			log.error("The store's row (" + template + ") was not written", e);
		}
	}

	/**
	 * A stored request: its row, a copy of the flow's context (the container clears and pools the
	 * flow's own once the flow ends) and a sub-message for each subscriber.
	 */
	static class Message {
		final Orimessage ori = new Orimessage();
		final IServiceDataObject data;
		final ITransferableContext context;
		final File stored;
		final List<Forward> forwards = new ArrayList<Forward>();

		Message(String id, IServiceDataObject data, ITransferableContext context, File stored, byte[] content) {
			this.data = data;
			this.context = new PoolableBaseContext(id.replace('-', '0'));
			ContextBuildHelper.fullCopyContext(context, this.context);
			this.stored = stored;
			String subscribers = text(context.getDelocalizedValue("subscriber")).trim();
			if (subscribers.length() == 0) {
				subscribers = context.getDelocalizedValue("immuneConvertServiceid");
			}
			ori.setId(id);
			ori.setMesPrcocessid(ESBConfig.getConfig().getProperty("cluster.identify"));
			ori.setSubjectid(context.getDelocalizedValue("topic"));
			ori.setPubjourid(context.getDelocalizedValue("uuid"));
			ori.setEsbjourid(context.getDelocalizedValue("uuid"));
			ori.setPublisher(context.getDelocalizedValue("publisher"));
			ori.setServiceid(context.getDelocalizedValue("immuneConvertServiceid"));
			ori.setRollbacksericeid(context.getDelocalizedValue("callback"));
			ori.setSubscribers(subscribers);
			ori.setTransinterval(number(context, "interval"));
			ori.setMaxtranscounts(number(context, "retry"));
			ori.setSavetime(new Timestamp(System.currentTimeMillis()));
			ori.setLocation(ESBConfig.getConfig().getProperty("com.renribex.esb.client.location"));
			ori.setContentArr(content);
			ori.setEnterTime(ori.getSavetime().getTime());
			row("addtopicmessage", "id", id, "processor", ori.getMesPrcocessid(), "topic", ori.getSubjectid(), "pubjourid",
					ori.getPubjourid(), "publisher", ori.getPublisher(), "service", ori.getServiceid(), "callback",
					ori.getRollbacksericeid(), "subscribers", subscribers, "interval", String.valueOf(ori.getTransinterval()),
					"retry", String.valueOf(ori.getMaxtranscounts()), "savetime", String.valueOf(ori.getEnterTime()),
					"callbackstatus", ori.getCallbackstatus(), "status", ori.getMessagestatus());
			for (String subscriber : subscribers.split(",")) {
				SubMessageBean sub = new SubMessageBean();
				sub.setId(id);
				sub.setOriMessage(ori);
				sub.setSubscriber(subscriber.trim());
				sub.setMessagestatus("STORED");
				forwards.add(new Forward(this, sub));
				row("addtopicsubmessage", "id", id, "pubjourid", ori.getPubjourid(), "service", ori.getServiceid(), "subscriber",
						sub.getSubscriber(), "publisher", ori.getPublisher(), "interval", String.valueOf(ori.getTransinterval()),
						"retry", String.valueOf(ori.getMaxtranscounts()), "status", "STORED", "esbjourno", ori.getEsbjourid());
			}
		}

		/** The message's status from its sub-messages'; one forwarded whole leaves the store's hold as .forwarded. */
		void update() {
			String status = "SUCCESS";
			for (Forward forward : forwards) {
				String sub = forward.row.getMessagestatus();
				status = "STORED".equals(sub) || "STORED".equals(status) ? "STORED" : "FAILED".equals(sub) ? sub : status;
			}
			if (!status.equals(ori.getMessagestatus())) {
				ori.setMessagestatus(status);
				row("updatetopicmessage", "id", ori.getId(), "status", status);
			}
			if ("SUCCESS".equals(status)) {
				held.remove(ori.getId());
				stored.renameTo(new File(stored.getParent(), stored.getName().replace(".stored", ".forwarded")));
			}
		}
	}

	/** A sub-message: its forwards to its subscriber, tried again after the interval up to the retry count. */
	static class Forward {
		final Message message;
		final SubMessageBean row;
		TimerTask task;
		boolean waiting;

		Forward(Message message, SubMessageBean row) {
			this.message = message;
			this.row = row;
		}

		/** The timer's forward after delay milliseconds. */
		void schedule(long delay) {
			synchronized (message) {
				waiting = false;
				task = new TimerTask() {
					public void run() {
						forward(false);
					}
				};
				timer.schedule(task, delay);
			}
		}

		void cancel() {
			waiting = false;
			if (task != null) {
				task.cancel();
			}
		}

		/** One try; now, the console's resend, goes while the timer is off and after the sub-message's end. */
		boolean forward(boolean now) {
			synchronized (message) {
				if (!now && !"STORED".equals(row.getMessagestatus())) {
					return false;
				}
				if (!now && !scanning) {
					waiting = true;
					return false;
				}
				cancel();
				ITransferableContext context = message.context;
				context.removeDelocalizedValue("code");
				context.removeDelocalizedValue("message");
				AdaptorHelper.setServiceid(context, row.getSubscriber());
				try {
					new ConsumerClientService().invoke(message.data, context);
				} catch (Exception e) {
					AdaptorHelper.setError(context, "ESB-E-000001", String.valueOf(e));
				}
				row.setTranscounts(row.getTranscounts() + 1);
				row.setPravtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				row.setResponsecode(text(context.getDelocalizedValue("code")));
				String answer = text(context.getDelocalizedValue("message"));
				row.setResponsemesage(answer.length() > 1024 ? answer.substring(0, 1024) : answer);
				boolean sent = ESBCodes.isSuccessful(context);
				int retry = message.ori.getMaxtranscounts();
				if (sent) {
					row.setMessagestatus("SUCCESS");
					if (log.isInfoEnabled()) {
						log.info("Forwarded " + message.stored.getName() + " to " + row.getSubscriber());
					}
				} else if (row.getTranscounts() <= retry) {
					row.setMessagestatus("STORED");
					log.error("Forward of " + message.stored.getName() + " to " + row.getSubscriber() + " failed (" + answer
							+ "), try " + row.getTranscounts() + " of " + (retry + 1));
					schedule(message.ori.getTransinterval() * 1000L);
				} else {
					row.setMessagestatus("FAILED");
				}
				update();
				message.update();
				return sent;
			}
		}

		void update() {
			row("updatetopicsubmessage", "id", row.getId(), "subscriber", row.getSubscriber(), "status", row.getMessagestatus(),
					"time", row.getPravtime(), "counts", String.valueOf(row.getTranscounts()), "code", row.getResponsecode(),
					"answer", row.getResponsemesage());
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void start() throws ServiceMaintainException {
		started = true;
	}

	public void stop() throws ServiceMaintainException {
		started = false;
	}
}
