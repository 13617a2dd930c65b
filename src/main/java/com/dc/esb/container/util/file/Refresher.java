package com.dc.esb.container.util.file;

/**
 * Something reloaded on a timer whenever its trigger fires.
 */
public interface Refresher {
	
	/**
	 * 刷新器
	 */
	public void refresh();
	
	/**
	 *  轮询间隔，单位为秒
	 */
	public int getInterval();
	
	/**
	 * 轮询间隔，单位为秒
	 * @param interval
	 */
	public void setInterval(int interval);
	
	/**
	 * 获取刷新的触发器
	 */
	public RefreshTrigger getRefreshTrigger();

}
