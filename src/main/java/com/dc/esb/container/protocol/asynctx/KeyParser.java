package com.dc.esb.container.protocol.asynctx;

import com.dc.esb.container.core.sclite.IBaseContext;

/**
 * 用于异步获取AS服务方的数据包，解析出能唯一标识该数据包的数据;
 * 如果比较复杂，可将Context.localizeValue()中有关数据填充到property中。
 */
public interface KeyParser
{
	/**
	 * 根据byte[]生成唯一标识数据包的关键词
	 * @param bytes
	 * @return
	 */
	String parseKey(byte[] bytes, IBaseContext context);
}
