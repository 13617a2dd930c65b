/*
 * HookTask that releases its Lock when run at shutdown, logs success at debug level and prints any
 * IOException.
 */
package com.dc.esb.startup.standalone.guardian;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;

public class ReleaseLockTask implements HookTask {
	private Lock lock = null;

	private final static MyLog log = MyLogHelper.getFactory().getLog(
			ReleaseLockTask.class);

	public ReleaseLockTask(Lock lock) {
		this.lock = lock;
	}

	public void run() {
		// A null lock makes run do nothing.
		if (lock != null) {
			try {
				lock.release();
				if (log.isDebugEnabled()) {
					log.debug("Release lock successfully");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
