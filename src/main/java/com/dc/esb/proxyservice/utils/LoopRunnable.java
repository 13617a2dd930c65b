/*
 * Runnable that sends one message into a named sub-proxy through CallSubProxy.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class LoopRunnable implements Runnable {

	private ExchangeMessage exchangeMessage;

	private CallSubProxy callsub;

	public LoopRunnable(ExchangeMessage exchangeMessage, String branchName,
			int parentIndex, CallSubProxy callsub) {
		super();
		// Unlike MulticastRunnable, the message is not copied: the caller's own object is reset to
		// index 0 and given parentIndex and serviceId headers.
		this.exchangeMessage = exchangeMessage;
		this.exchangeMessage.setIndex(0);
		
		this.exchangeMessage.setHeader("parentIndex",parentIndex);
		this.exchangeMessage.setHeader("serviceId", branchName);
		this.exchangeMessage.setServiceId(branchName);
		this.callsub = callsub;
	}

	public void run() {
		// With a null callsub, run does nothing.
		if (callsub != null) {
			callsub.call(exchangeMessage);
		}
	}
}
