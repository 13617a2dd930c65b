/*
 * Contract for a step that works on an exchange and returns nothing, so any result must go into
 * the exchange. It also shares the key name "currentIndex" and the step-kind codes 0 through 11
 * used to tell step kinds apart.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.message.ExchangeMessage;

public interface ProxyService {

	public static final String CURRENTINDEX ="currentIndex";
	
	public static final int PIPLELINE = 0;
	public static final int MULTICAST = 1;
	public static final int FILTER = 2;
	public static final int CHOICE = 3;
	public static final int LOOP = 4;//for loop
	public static final int TO = 5;
	public static final int GOTO = 6;
	public static final int AGGREGATION = 7;
	public static final int PROCESS = 8;
	public static final int CONDITIONGOTO = 9;
	public static final int BREAK = 10;
	public static final int CONTINUE = 11;
	
	/**
	 * 流程处理实现接口
	 * 
	 * @param exchange
	 */
	public void process(ExchangeMessage exchange);
	
}
