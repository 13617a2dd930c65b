/*
 * Adapts the microservice protocol to the container's client connector interface by passing every
 * runtime call to an AsynLongConsumerProxy. setConfig must be called before start, because the
 * proxy's constructor reads the config back through getConfig.
 */
package com.dc.esb.container.protocol.microservice.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.microservice.IMicroserviceConsumerProxy;
import com.dc.esb.container.protocol.microservice.MicroServiceProtocolConfig;

import java.io.IOException;

public class MicroServiceClientConnector implements IClientConnector {

    private MicroServiceProtocolConfig config;
    private IMicroserviceConsumerProxy consumerProxy = null;
    /**
     * Defaults to 1 until setConfig copies the mode from the config.
     */
    private int mode = 1;

    public void setConfig(ProtocolConfig config) {
        this.config = (MicroServiceProtocolConfig) config;
        this.mode = config.getMode();
    }

    public ProtocolConfig getConfig() {
        return config;
    }

    public void start() throws ConnectException {
        // Each start builds a new proxy, so a start after stop gets a fresh pool, executor and
        // channel group. stop, isStarted, send and the other calls need start to have run first,
        // because consumerProxy is null until then.
        consumerProxy = new AsynLongConsumerProxy(this);
        consumerProxy.start();
    }

    public void stop() throws ConnectException {
        consumerProxy.stop();
    }

    public boolean isStarted() {
        return consumerProxy.isStarted();
    }

    @Override
    public int getProtocolMode() {
        return mode;
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        return consumerProxy.receive(context);
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        return consumerProxy.send(context);
    }

    /**
     * Passes the request straight to the proxy; only direction-2 connectors add connections, and
     * the others report true.
     */
    public boolean addConnect(String ip, int port, int connectNum) throws ConnectException {
        return consumerProxy.addConnect(ip,port,connectNum);
    }

    public boolean deteleConnect(String ip, int port) throws ConnectException {
        return consumerProxy.deteleConnect(ip,port);
    }

}
