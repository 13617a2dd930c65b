/*
 * Runnable that starts one multicast branch by calling a sub-proxy with its own copy of the
 * message.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class MulticastRunnable implements Runnable {

	private ExchangeMessage exchangeMessage;

	private CallSubProxy callsub;

	public MulticastRunnable(ExchangeMessage exchangeMessage, String branchName,
			int index, int parentIndex, CallSubProxy callsub) {
		super();
		// Each branch gets a deep copy, so header and index changes stay within that branch; the
		// index header records the branch position and parentIndex records the multicast step.
		this.exchangeMessage = exchangeMessage.deepCopy();
		this.exchangeMessage.setIndex(0);
		this.exchangeMessage.setHeader("index",index);
		this.exchangeMessage.setHeader("parentIndex",parentIndex);
		this.exchangeMessage.setHeader("serviceId", branchName);
		this.exchangeMessage.setServiceId(branchName);
		this.callsub = callsub;
	}

	public void run() {
		if (callsub != null) {
			callsub.call(exchangeMessage);
		}
	}

}
