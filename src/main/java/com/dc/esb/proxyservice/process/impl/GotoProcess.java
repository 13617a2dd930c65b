/*
 * Unconditional jump: process returns the offset given at construction for any message, and
 * getLength is 0 because the step has no body.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;

public class GotoProcess extends BaseProcess {


	public GotoProcess(String id,int offset) {
		this.id = id;
		this.offset = offset;
	}

	private int offset = -1;
	
	
	public int getLength() {
		return 0;
	}

	public int getType() {
		return 6;
	}


	public long process(ExchangeMessage exchangeMessage) {
		return offset;
	}
	
	public String toString(){
		return "goto_"+id+"_"+offset;
	}

}
