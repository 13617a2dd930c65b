package com.dc.esb.proxyservice.utils;

import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔广播交易在聚合服务端收到的回复：应收个数、已收个数与已收的消息
 */
public class MulticastAggregationData {

	private int maxCount = 0;
	private int currentCount = 0;
	/**
	 * getResults returns this same list, not a copy.
	 */
	private List<ExchangeMessage> results = new ArrayList<ExchangeMessage>();

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	/**
	 * add does not change currentCount. Callers keep the count in step with results themselves.
	 */
	public void add(ExchangeMessage message) {
		results.add(message);
	}

	public List<ExchangeMessage> getResults() {
		return results;
	}
}
