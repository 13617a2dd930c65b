/*
 * Pipeline step that does no work on the message and only hands back a packed index telling the
 * caller where to continue.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.utils.IndexHelper;

public class PiplelineProcess extends BaseProcess {

	public PiplelineProcess(String id) {
		this.id =id;
	}

	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public long process(ExchangeMessage exchangeMessage) {
		// Packs start 0 and length 1, which gives the long value 1.
		int startIndex = 0;
		int length = 1;
		return IndexHelper.CreateIndex(startIndex, length);
	}

	@Override
	public String toString() {
		return "pipleline_" + id;
	}

}
