/*
 * Holds the command name used to request a node log query.
 */
package com.dc.esb.monitor.view.logManager.invoker;

public interface ILogManagerCMD {
	public static final String LOG_INFO_QUERY="loginfoquery";//节点日志查询
}
