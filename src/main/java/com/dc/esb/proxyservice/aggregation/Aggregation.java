/*
 * Contract for merging several exchange results into an original exchange message, taking either
 * pending futures or messages that are already complete.
 */
package com.dc.esb.proxyservice.aggregation;

import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.List;
import java.util.concurrent.Future;

/**
 * 定义聚合接口
 */
public interface Aggregation {

    public ExchangeMessage aggregation(List<Future<ExchangeMessage>> results, ExchangeMessage oldExchangeMessage) throws Exception;

    public ExchangeMessage aggregationList(List<ExchangeMessage> results, ExchangeMessage oldExchangeMessage) throws Exception;
}
