/*
 * Single-method contract that takes an ExchangeMessage and returns one.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

public interface ProxyFinishHandle {

	public ExchangeMessage handle(ExchangeMessage exchangeMessage);

}
