/*
 * Pushes a journal-config update to other nodes with a new MoreNodeNotify on every call. It
 * returns whatever notify answers, or null after logging any exception.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.MoreNodeNotify;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class UpdateJournalConfigInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateJournalConfigInvoker.class);
	/**
	 * Wait passed to notify. It starts at 20000 and is replaced whenever the configured sleep time
	 * is nonzero, so a zero setting keeps the last nonzero value.
	 */
	private long TIME = 20000;

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		long time = ESBConfig.getConfig().getSleepTime();
		if(time!=0)
			TIME = time;
		MoreNodeNotify notify = new MoreNodeNotify();
		try {
			return notify.notify(body, headers, TIME);
		} catch (Exception e) {
			log.error("UpdateJournalConfigInvoker commiunicate error", e);
			return null;
		}

	}

}
