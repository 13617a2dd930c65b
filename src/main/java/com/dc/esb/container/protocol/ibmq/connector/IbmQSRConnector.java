/*
 * Client-end connector that stores the protocol config and forwards start, stop, send and receive
 * to an IbmQSRProxy wrapped around it. setConfig must come before start, because the proxy chooses
 * its sender and receiver from the config's IO direction at that point. send returns the reply the
 * proxy waits for, unless the call is one-way or asynchronous.
 */
package com.dc.esb.container.protocol.ibmq.connector;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ibmq.connector.proxy.IbmQSRProxy;

import java.io.IOException;

/*
 * Container of Request/Response Client End.
 */
public class IbmQSRConnector implements IClientConnector {

    private ProtocolConfig config;

    private ConnectorProxy proxy;

    public IbmQSRConnector() {
        proxy = new IbmQSRProxy(this);
    }

    public void setConfig(ProtocolConfig config) {
        this.config = config;
    }

    public ProtocolConfig getConfig() {
        return this.config;
    }

    public void start() throws ConnectException {
        // The proxy is set only by the constructor and never replaced, so it is called directly.
        proxy.start();
    }

    public void stop() throws ConnectException {
        proxy.stop();
    }

    public boolean isStarted() {
        return proxy.isStarted();
    }

    public int getProtocolMode() {
        return config.getMode();
    }

    public Object receive(IBaseContext context) throws IOException {
        return proxy.receive(context);
    }

    public Object send(IBaseContext context) throws IOException {
        return proxy.send(context);
    }
}
