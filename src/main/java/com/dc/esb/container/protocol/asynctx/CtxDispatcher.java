package com.dc.esb.container.protocol.asynctx;

import com.dc.esb.container.core.sclite.IBaseContext;

/**
 * 异步处理Context的分发器。
 */
public interface CtxDispatcher
{
	/**
	 * 缓存Context
	 * @param key  
	 * @param context
	 */
	void put(String key, IBaseContext context) 
	throws CtxDispatchException;
	
	/**
	 * 获取Context
	 * @param key
	 * @param context 新创建的context, 用于填充查找到的数据。
	 */
	void get(String key, IBaseContext context)
	throws CtxDispatchException;

	/**
	 * Deprecated: 由组件自行完成在finally块中调用
	 * 回收数据，释放资源
	 * @param key
	 */
	@Deprecated
	void recycle(String key)
	throws CtxDispatchException;
	
	/**
	 * Indicate the adaptor has started.
	 * @throws CtxDispatchException
	 */
	void start()
	throws CtxDispatchException;
	
	/**
	 * Indicate the adaptor has stop.
	 * @throws CtxDispatchException
	 */
	void stop()
	throws CtxDispatchException;
}
