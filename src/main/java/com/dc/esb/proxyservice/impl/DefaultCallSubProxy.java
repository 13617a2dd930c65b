/*
 * Runs a sub-proxy by handing the message straight to the singleton ProxyServiceEngin, on the
 * caller's thread.
 */
package com.dc.esb.proxyservice.impl;

import com.dc.esb.proxyservice.CallSubProxy;
import com.dc.esb.proxyservice.message.ExchangeMessage;

public class DefaultCallSubProxy implements CallSubProxy {
    @Override
    public void call(ExchangeMessage exchangeMessaeg) {
        ProxyServiceEngin.getInstance().process(exchangeMessaeg);
    }
}
