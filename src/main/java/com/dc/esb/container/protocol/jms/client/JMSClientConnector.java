/*
 * Wraps the JMS client side behind the connector interface by delegating every lifecycle and I/O
 * call to a protocol proxy chosen from the provider URL. `setConfig` stores the config and mode,
 * and it must run before `start`, because `start` reads that config to choose the proxy. The first
 * `start` creates the proxy once, and later calls reuse it.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;

import java.io.IOException;

public class JMSClientConnector implements IClientConnector {
    private ConnectorProxy proxy = null;
    private JMSProtocolConfig config = null;
    /**
     * Protocol mode copied from the config in `setConfig`; it picks which URL `start` inspects and
     * is reported to listeners through `getProtocolMode`.
     */
    private int mode = 0;

    @Override
    public synchronized void start() throws ConnectException {
        // The proxy is built only on the first start, so a later start after `stop` restarts the
        // same proxy and does not pick a new type.
        if (proxy == null) {
            String providerURL = null;
            // Mode 0 looks only at the request URL; other modes try the request URL first and fall
            // back to the response URL when it is null.
            if (this.mode == 0) {
                providerURL = config.getReqConfig().getProviderUrl();
            } else {
                providerURL = config.getReqConfig().getProviderUrl();
                if (providerURL == null) {
                    providerURL = config.getRespConfig().getProviderUrl();
                }
            }
            if (providerURL.startsWith("tcp"))
                proxy = new MOMConsumerProxy(this);
            else if (providerURL.startsWith("t3"))
                proxy = new WLConsumerProxy(this);
            else
                proxy = new MQConsumerProxy(this);
        }
        proxy.start();
    }

    @Override
    public synchronized void stop() throws ConnectException {
        // Stopping a connector that never started, or whose proxy is already stopped, does
        // nothing.
        if (!isStarted())
            return;
        if (proxy != null)
            proxy.stop();
    }

    @Override
    public boolean isStarted() {
        return proxy == null ? false : proxy.isStarted();
    }

    @Override
    public JMSProtocolConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(ProtocolConfig config) {
        this.config = (JMSProtocolConfig) config;
        this.mode = config.getMode();
    }

    @Override
    public int getProtocolMode() {
        return this.mode;
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        // Before the first start there is no proxy, so this returns null instead of throwing.
        if (this.proxy != null)
            return proxy.receive(context);
        return null;
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        if (this.proxy != null)
            return proxy.send(context);
        return null;
    }

}
