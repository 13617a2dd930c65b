/*
 * Joins the "key" body of every future result into one bracketed, bar-separated string, writes it
 * into the original message and returns that message.
 */
package com.dc.esb.proxyservice.aggregation.impl;

import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.List;
import java.util.concurrent.Future;

public class DefaultAggregation implements Aggregation {

	@Override
	public ExchangeMessage aggregation(List<Future<ExchangeMessage>> results,
			ExchangeMessage oldExchangeMessage) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < results.size(); i++) {
			// Future.get blocks until that result is ready, so results are read in list order, not
			// in completion order.
			ExchangeMessage newem = results.get(i).get();
			sb.append(newem.getBody("key"));
			// No bar follows the last item, so bodies "a", "b", "c" give "[a|b|c]".
			if (i < results.size() - 1) {
				sb.append("|");
			}
			newem = null;
		}
		sb.append("]");
		oldExchangeMessage.setBody("key", sb.toString());
		return oldExchangeMessage;
	}

	@Override
	public ExchangeMessage aggregationList(List<ExchangeMessage> results,
			ExchangeMessage oldExchangeMessage) throws Exception {
		return oldExchangeMessage;
	}

}
