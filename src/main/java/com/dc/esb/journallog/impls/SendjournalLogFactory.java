/*
 * Lazily creates a single ISendjournalLog by reflection from the esb.journallog.impl property,
 * falling back to SendjournalLog when it is unset or empty. Double-checked locking on the volatile
 * field caches the instance. Load or instantiation failures are logged and leave the field null,
 * so the method returns null and a later call tries again.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.interfaces.ISendjournalLog;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

public class SendjournalLogFactory 
{
	static MyLog logger = MyLogHelper.getFactory().getLog(SendjournalLogFactory.class);
	/**
	 * volatile lets the unsynchronized first check see a fully constructed instance published by
	 * another thread.
	 */
	static volatile ISendjournalLog journalLog = null;
	public static ISendjournalLog getSendjournalLog() {
		if (journalLog == null) {
			synchronized (SendjournalLogFactory.class) {
				// Re-checked under the lock so that threads which waited here do not create a
				// second instance.
				if (journalLog != null) {
					return journalLog;
				}
				Class logClass = null;
				IESBConfig esbConfig = ESBConfig.getConfig();
				String className = esbConfig.getProperty("esb.journallog.impl");
				if (className == null || "".equals(className))
					className = "com.dc.esb.journallog.impls.SendjournalLog";
				// The class needs an accessible no-argument constructor. A class that does not
				// implement ISendjournalLog throws ClassCastException, which none of these catch
				// clauses handle.
				try {
					logClass = Class.forName(className);
					journalLog = (ISendjournalLog)logClass.newInstance();
				} catch (ClassNotFoundException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("类：" + logClass + "不存在");
					}
					logger.error(e);
				} catch (InstantiationException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("类：" + logClass + "实例化失败");
					}
					logger.error(e);
				} catch (IllegalAccessException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("类：" + logClass + "实例化失败");
					}
					logger.error(e);
				}
			}
			return journalLog;
		} else {
			return journalLog;
		}

	}
}
