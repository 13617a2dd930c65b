/*
 * DATABASE-model aggregation that collects branch replies in memory and keeps them sorted; size is
 * taken from the multicast's branch count at construction.
 */
package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.message.ExchangeMessage;
import com.dc.esb.proxyservice.process.impl.MulticastProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 负责聚合数据库形式
 */
public class DatabaseMuticastAggregation implements MuticastAggregation {

	private Aggregation aggregation;

	private MulticastProcess mp;

	private ExchangeMessage oldExchangeMessage;

	int size = 0;

	int curr = 0;

	Object obj = new Object();
	
	List<ExchangeMessage> newems = new ArrayList<ExchangeMessage>();

	public DatabaseMuticastAggregation(Aggregation aggregation,
			MulticastProcess mp, ExchangeMessage oldExchangeMessage) {
		this.aggregation = aggregation;
		this.mp = mp;
		this.oldExchangeMessage = oldExchangeMessage;
		size = mp.getBranchNames().length;
	}

	@Override
	public int run(ExchangeMessage exchangeMessage) throws Exception {


		// curr and newems are changed together under obj; sorting after each add keeps the list in
		// ExchangeMessage's natural order.
		synchronized (obj) {
					
					curr++;
					newems.add(exchangeMessage);
					Collections.sort(newems);
		}

		// Always -1, so this aggregation never reports completion to MulticastProcess.
		return -1;
	}

}
