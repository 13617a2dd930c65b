/*
 * Server-end connector that keeps the protocol config and hands every lifecycle and I/O call to an
 * IbmQLoopRSProxy built around itself. The proxy reads the config back through getConfig when it
 * starts, so setConfig must run before start. Receive on this proxy always returns null, so
 * inbound messages do not come back through receive.
 */
package com.dc.esb.container.protocol.ibmq.connector;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ibmq.connector.proxy.IbmQLoopRSProxy;

import java.io.IOException;

/*
 * Container of Request/Response Server End.
 */
public class IbmQLoopRSConnector implements IServerConnector {

    private ProtocolConfig config;

    private ConnectorProxy proxy;

    public IbmQLoopRSConnector() {
        // Passes this connector so the proxy can read its config later, when it starts.
        proxy = new IbmQLoopRSProxy(this);
    }

    public ProtocolConfig getConfig() {
        return config;
    }

    public int getProtocolMode() {
        // Reads the mode directly from config, so it needs setConfig to have run first.
        return config.getMode();
    }

    public boolean isStarted() {
        return proxy.isStarted();
    }

    public Object receive(IBaseContext context) throws IOException {
        return proxy.receive(context);
    }

    public Object send(IBaseContext context) throws IOException {
        return proxy.send(context);
    }

    public void setConfig(ProtocolConfig config) {
        this.config = config;
    }

    public void start() throws ConnectException {
        if(proxy!=null){
            proxy.start();
        }
    }

    public void stop() throws ConnectException {
        if(proxy!=null){
            proxy.stop();
        }
    }
}
