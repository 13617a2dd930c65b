package com.dc.esb.journallog;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.interfaces.IExtJournalLogService;
import com.renribex.impls.esb.ESBConfig;

/**
 * Holds the external journal log service that the flow log calls at each step: the class named by
 * the setting esb.journallog.ext.impl of the application's mxsd_process.properties, made
 * once. Without the setting there is none.
 */
public class ExtJournalLogManager {

	private static MyLog log = MyLogHelper.getFactory().getLog(ExtJournalLogManager.class);

	static final String IMPL_KEY = "esb.journallog.ext.impl";

	private static IExtJournalLogService service;

	private static boolean loaded = false;

	public static synchronized IExtJournalLogService getExtJournalLogService() {
		if (!loaded) {
			// Set before loading, so a failed or absent class is tried only once and later calls
			// get null.
			loaded = true;
			String className = ESBConfig.getConfig().getProperty(IMPL_KEY);
			if (className != null && className.trim().length() > 0) {
				try {
					// Loaded and initialized through the thread's context class loader; the class
					// needs an accessible no-argument constructor.
					service = (IExtJournalLogService) Class.forName(className.trim(), true,
							Thread.currentThread().getContextClassLoader()).newInstance();
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error("Can not create the external journal log service " + className, e);
					}
				}
			}
		}
		return service;
	}
}
