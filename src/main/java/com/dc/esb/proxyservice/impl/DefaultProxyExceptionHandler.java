/*
 * Clears the message's exception and returns the same message, so ProxyServiceEngin.process
 * resumes the walk at the current index.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.proxyservice.ProxyExceptionHandler;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class DefaultProxyExceptionHandler implements ProxyExceptionHandler {
    @Override
    public ExchangeMessage handle(ExchangeMessage exchangeMessage) {
        exchangeMessage.setException(null);
        return exchangeMessage;
    }
}
