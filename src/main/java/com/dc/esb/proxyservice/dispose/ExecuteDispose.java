package com.dc.esb.proxyservice.dispose;

import com.dc.esb.proxyservice.message.ExchangeMessage;

/**
 * Runs a composite-service transaction for the given service id and message.
 */
public interface ExecuteDispose {

    /**
     * 执行交易
     * @param proxyServiceId 组合服务名
     * @param msg 组合服务报文
     */
    boolean executeDispose(String proxyServiceId, ExchangeMessage msg) throws Exception;
}
