/*
 * Conditional jump that returns offset when the predicate matches and otherwiseoffset when it does
 * not. Both values are fixed by the only constructor, and the predicate must be set with setP
 * before process runs.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;

public class ConditionGotoProcess extends BaseProcess {


	public ConditionGotoProcess(String id,int offset,int otherwiseoffset) {
		this.id = id;
		this.offset = offset;
		this.otherwiseoffset = otherwiseoffset;
	}

	private int offset = -1;
	private int otherwiseoffset = -1;
	
	private Predicate<ExchangeMessage> p;
	
	public int getLength() {
		return 0;
	}

	public int getType() {
		return 9;
	}

	public Predicate<ExchangeMessage> getP() {
		return p;
	}

	public void setP(Predicate<ExchangeMessage> p) {
		this.p = p;
	}

	public long process(ExchangeMessage exchangeMessage) {
		if(p.matches(exchangeMessage)){
				return offset;
		}else{
				return otherwiseoffset;
		}
	}

}
