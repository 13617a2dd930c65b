/*
 * Contract for collecting multicast branch replies: run returns -1 while the round is still open,
 * and MulticastProcess removes the round on any other value. The constants name the models that
 * MuticastAggregationFactory selects.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * 设计聚合模式 (多播聚合)
 * 
 */
public interface MuticastAggregation {

	public static String LOCAL = "LOCAL";

	public static String SHAREFILE = "SHAREFILE";

	public static String DATABASE = "DATABASE";

	public static String SOCKET = "SOCKET";

	public int run(ExchangeMessage exchangeMessage) throws Exception;

}
