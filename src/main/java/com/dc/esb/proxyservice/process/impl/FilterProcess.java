/*
 * Guard step placed before a body of length steps. A match returns 1 to go on into the body;
 * otherwise the body is skipped. Example: length 4 and nextCount 1 give 5, while a nextCount above
 * 1 is returned as is and length is ignored. The predicate must be set with setP before process
 * runs.
 */
package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.predicate.Predicate;

public class FilterProcess extends BaseProcess{

	private int length = 0;
	private int nextCount = 1;
	private Predicate<ExchangeMessage> p;
	public FilterProcess(String id,int length){
		this.id = id;
		this.length = length;
	}
	
	public FilterProcess(String id,int length, int nextCount){
		this.id = id;
		this.length = length;
		this.nextCount = nextCount; 
	}	
	
	public Predicate<ExchangeMessage> getP() {
		return p;
	}

	public void setP(Predicate<ExchangeMessage> p) {
		this.p = p;
	}
	
	public int getLength() {
		return length;
	}

	public int getType() {
		return 2;
	}

	public long process(ExchangeMessage exchangeMessage) {
		if(p.matches(exchangeMessage)){
				return 1;
		}else{
				return nextCount > 1 ? nextCount : nextCount + length;
		}
	}

	public String toString(){
		return "filter_"+id+"_"+length;
	}
	

}
