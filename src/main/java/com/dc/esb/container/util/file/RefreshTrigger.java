package com.dc.esb.container.util.file;

/**
 * Polled to decide whether a refresher should reload.
 */
public interface RefreshTrigger {
	
	/**
	 * 触发器功能
	 * @return true indicates refresher can refresh 
	 */
	public boolean onRefresh();

}
