/*
 * Runs the default proxy exception handling, then removes the "code" bean from the resulting
 * container message before returning it.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.proxyservice.impl.DefaultProxyExceptionHandler;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class ContainerProxyExceptionHandler extends DefaultProxyExceptionHandler {
	@Override
	public ExchangeMessage handle(ExchangeMessage exchangeMessage){
		exchangeMessage = super.handle(exchangeMessage);
		ContainerExchangeMessage msg = (ContainerExchangeMessage)exchangeMessage;
		msg.getAllBeans().remove("code");
		return msg;
	}
}
