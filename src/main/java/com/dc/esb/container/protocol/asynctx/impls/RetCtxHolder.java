/*
 * Keeps one process-wide concurrent map from a key string to a cached context, reached only
 * through the static getter.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.sclite.IBaseContext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存，缓存返回报文对应的调用报文上下文
 */
public class RetCtxHolder {
	/**
	 * The arguments are initial capacity 16, load factor 0.2 and concurrency level 16.
	 */
	private static final ConcurrentHashMap<String, IBaseContext> retCtxs = 
			new ConcurrentHashMap<String, IBaseContext>(16, 0.2F, 16);
	
	/**
	 * 获取报文上下文的缓存对象
	 */
	public static final ConcurrentHashMap<String, IBaseContext> getContexts() {
		return retCtxs;
	}
}
