/*
 * A finish handle that does nothing and returns null; ProxyServiceEngin ignores whatever handle
 * returns.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.proxyservice.ProxyFinishHandle;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class LocalHandle implements ProxyFinishHandle {
    @Override
    public ExchangeMessage handle(ExchangeMessage exchangeMessage) {
        return null;
    }
}
