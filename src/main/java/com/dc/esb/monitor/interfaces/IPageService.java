package com.dc.esb.monitor.interfaces;

/**
 * 用来支持页面的每次请求的接口
 */
public interface IPageService {
	/**
	 * 取得所有前台消息
	 */
	abstract public String getMessage();	
}
