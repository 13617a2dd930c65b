/*
 * Chooses the aggregation implementation for a multicast round from a model name.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;

public class MuticastAggregationFactory {

	public static MuticastAggregation create(Aggregation aggregation,
			MulticastProcess mp, ExchangeMessage oldExchangeMessage,
			String model) {
		// The constant is on the left, so a null model falls through like an unknown one and null
		// is returned; matching is exact and case-sensitive.
		if (MuticastAggregation.LOCAL.equals(model)) {
			return new LocalMuticastAggregation(aggregation, mp,
					oldExchangeMessage);
		} else if (MuticastAggregation.SHAREFILE.equals(model)) {
			return new ShareFileMuticastAggregation(aggregation, mp,
					oldExchangeMessage);
		} else if (MuticastAggregation.DATABASE.equals(model)) {
			return new DatabaseMuticastAggregation(aggregation, mp,
					oldExchangeMessage);
		} else if (MuticastAggregation.SOCKET.equals(model)) {
			return new SocketMuticastAggregation(aggregation, mp,
					oldExchangeMessage);
		}
		return null;
	}

}
