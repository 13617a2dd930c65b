/*
 * A Runnable that ExchangeReceiver hands to its pool. Each run passes its one stored message to
 * the handle from ProxyServiceEngin.getInvoke and ignores the returned message.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.impl.ProxyServiceEngin;
import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * @ClassName: ExecutorTask.java
 */
public class ExecutorTask implements Runnable {

	ExchangeMessage exchangeMessage = null;
	
	public ExecutorTask(ExchangeMessage exchangeMessage){
		this.exchangeMessage = exchangeMessage;
	}
	
	@Override
	public void run() {
		ProxyServiceEngin.getInvoke().invoke(exchangeMessage);
	}
	
}
