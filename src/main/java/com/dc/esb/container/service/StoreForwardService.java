package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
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
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The store-and-forward services of the STOREFORWARD container, under the ids that
 * StoreForwardIdentifyService gives a topic's requests (the flow's current service):
 * StoreForwardService keeps the request in the store (storeforward/ under the install root) and
 * forwards it at once to the topic's service (immuneConvertServiceid); AsynStoreForwardService keeps
 * it and answers, and forwards it from the store's timer. A forward goes one way through the
 * router (ConsumerClientService); one that fails is tried again after the topic's interval
 * (seconds) up to its retry count. A forwarded request stays in the store as .forwarded, one whose
 * tries are spent as .stored.
 */
public class StoreForwardService implements IBusinessService {

	private static final MyLog log = MyLogHelper.getFactory().getLog(StoreForwardService.class);

	private static final Timer timer = new Timer("storeforward", true);

	private boolean started = false;

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
		ITransferableContext transContext = (ITransferableContext) context;
		String service = context.getDelocalizedValue("immuneConvertServiceid");
		File stored = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "storeforward",
				UUID.randomUUID() + ".stored");
		try {
			stored.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(stored);
			try {
				out.write(bytes(data, context));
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
		Forward forward = new Forward(data, transContext, stored);
		if ("AsynStoreForwardService".equals(context.getLocalizedValue("currentid"))) {
			timer.schedule(forward, 0);
		} else {
			forward.run();
		}
		return data;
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

	class Forward extends TimerTask {
		private final IServiceDataObject data;
		private final ITransferableContext context;
		private final File stored;
		private int tries;

		Forward(IServiceDataObject data, ITransferableContext context, File stored) {
			this.data = data;
			this.context = context;
			this.stored = stored;
		}

		public void run() {
			context.removeDelocalizedValue("code");
			context.removeDelocalizedValue("message");
			try {
				new ConsumerClientService().invoke(data, context);
			} catch (Exception e) {
				AdaptorHelper.setError(context, "ESB-E-000001", String.valueOf(e));
			}
			tries++;
			if (ESBCodes.isSuccessful(context)) {
				stored.renameTo(new File(stored.getParent(), stored.getName().replace(".stored", ".forwarded")));
				if (log.isInfoEnabled()) {
					log.info("Forwarded " + stored.getName() + " to " + context.getDelocalizedValue("immuneServiceid"));
				}
			} else if (tries <= number(context, "retry")) {
				log.error("Forward of " + stored.getName() + " failed (" + context.getDelocalizedValue("message") + "), try "
						+ tries + " of " + (number(context, "retry") + 1));
				timer.schedule(new Forward(data, context, stored).after(tries), number(context, "interval") * 1000L);
			}
		}

		Forward after(int tries) {
			this.tries = tries;
			return this;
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
