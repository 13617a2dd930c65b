package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * @ClassName: InvokeHandle.java
 * @Description: 调用接口。
 */
public interface InvokeHandle {

	/**
	 * 调用服务实现
	 * 
	 * @param exchangeMessage
	 * @return
	 */
	public ExchangeMessage invoke(ExchangeMessage exchangeMessage);
	
	/**
	 * 调用服务实现
	 * 
	 * @param exchangeMessage
	 * @return
	 */
	public ExchangeMessage invoke(ExchangeMessage exchangeMessage,Object... parameters);
	
	/**
	 * 数据处理实现
	 * 
	 * @param exchangeMessage
	 * @param parameters
	 * @return
	 */
	public ExchangeMessage dataProcess(ExchangeMessage exchangeMessage,Object... parameters);
	
}
