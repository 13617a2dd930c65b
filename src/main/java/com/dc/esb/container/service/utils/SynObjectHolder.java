/*
 * Keeps one process-wide map from string keys to SynObject entries; the load factor of 0.2 sizes
 * the table for about 80 entries (16 / 0.2) from the start.
 */
package com.dc.esb.container.service.utils;

import java.util.concurrent.ConcurrentHashMap;

public final class SynObjectHolder {
  //常量保存数据
	private static final ConcurrentHashMap<String, SynObject> requests = new ConcurrentHashMap<String, SynObject>(16,0.2f,16);
  //获取数据
	public static final ConcurrentHashMap<String, SynObject> getRequests() {
		return requests;
	}
}
