package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * @ClassName: CallSubProxy.java
 * @Description: 代理服务处理调用其他代理服务的实现接口
 */
public interface CallSubProxy {

	/**
	 * 调用其他代理服务的实现方法
	 * 
	 * @param exchangeMessage
	 */
	public void call(ExchangeMessage exchangeMessage);

}
