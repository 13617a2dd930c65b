/*
 * Base for refreshers: supplies an interval of 5 and a FileRefreshTrigger with no file, whose
 * onRefresh stays false until setFile is called, and leaves refresh to subclasses.
 */
package com.dc.esb.container.util.file;

public abstract class AbstractFileRefresher implements Refresher {
	
	protected int interval = 5;
	
	protected RefreshTrigger trigger = new FileRefreshTrigger();

	public int getInterval() {
		return interval;
	}

	public RefreshTrigger getRefreshTrigger() {
		return trigger;
	}

	public abstract void refresh();

	public void setInterval(int interval) {
		this.interval = interval;
	}

}
