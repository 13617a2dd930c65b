/*
 * Implements the log safety filter hook; filter accepts the map and leaves it unchanged.
 */
package com.dc.esb.log.baseservice;

import com.dc.esb.log.interfaces.ILogSafeInfoFilter;

import java.util.Map;

/**
 * 日志基础层，信息过滤器类
 * */
public class LogSafeInfoFilter implements ILogSafeInfoFilter {
	
	@Override
	public void filter(Map<String,Object> localized) {
	}
}
