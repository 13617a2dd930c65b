/*
 * One step of a proxy service flow: process handles a message and returns a long that the flow
 * uses to move on, while type and length describe the step.
 */
package com.dc.esb.proxyservice.process;

import com.dc.esb.proxyservice.message.ExchangeMessage;

public interface Process {

	public long process(ExchangeMessage exchangeMessage);
	public int getType();
	public int getLength();
	public String getId();
	
}
