/*
 * Single-method contract mapping an ExchangeMessage to the message returned.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * @ClassName: ProxyExceptionHandler.java
 */
public interface ProxyExceptionHandler {

	public ExchangeMessage handle(ExchangeMessage exchangeMessage);
	
}
