/*
 * Polls one file's modification time and reports each change once.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileRefreshTrigger implements RefreshTrigger {

	private File f = null;

	// 最新更改时间
	private long latestModify = 0L;
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(FileRefreshTrigger.class);

	public FileRefreshTrigger(File triggerFile) {
		if (triggerFile != null)
			setFile(triggerFile);
	}

	public FileRefreshTrigger() {
		
	}

	/**
	 * 触发根据此属性进行判断
	 * 
	 * @param f
	 */
	public void setFile(File f) {
		// Recording the current time here keeps the first poll from firing; if the file does not
		// exist yet, the old value (0 at first) stays, so its later creation fires.
		this.f = f;
		if (f != null && f.exists()) {
			latestModify = f.lastModified();
		}
	}

	public boolean onRefresh() {
		// A missing file returns false without touching the stored time.
		if (f == null || !f.exists())
			return false;
		else {
			long lm = f.lastModified();
			// Any difference, even an older time, counts as a change and becomes the new baseline.
			if (lm != latestModify) {
				latestModify = lm;
				if (log.isInfoEnabled()) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss");
					Date date = new Date(latestModify);
					log.info("File " + f + " is modified at " +  sdf.format(date));
				}
				return true;
			} else
				return false;
		}
	}

}
