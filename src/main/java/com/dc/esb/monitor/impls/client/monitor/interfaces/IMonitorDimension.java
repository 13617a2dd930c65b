/*
 * Contract for choosing the monitor targets whose dimensions fit a map of named argument values.
 */
package com.dc.esb.monitor.impls.client.monitor.interfaces;

import com.dc.esb.monitor.impls.client.monitor.MonitorTargetBean;

import java.util.List;
import java.util.Map;

/**
 * 检查此一次循环匹配或非匹配的维度监测
 *
 */
public interface IMonitorDimension {
	public List<MonitorTargetBean> match(Map<String,String> args);
}
