/*
 * Client-side connector that sends one message per call to an EJB through an EJBClient created on
 * demand. start and stop only switch the isStarted flag, and stop also drops the client. send
 * refuses to work until start has run. On the first send after construction, a stop or a failed
 * start, it builds and starts a new EJBClient from the config, passes the message's "originalData"
 * value as the sole argument and returns the non-null result.
 */
package com.dc.esb.container.protocol.ejb.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;

public class EJBClientConnector implements IClientConnector {

    private static final MyLog log = MyLogHelper.getFactory().getLog(EJBClientConnector.class);

    private EJBClient ejbClient;
    /**
     * Returned by getProtocolMode; nothing shown changes it from 0.
     */
    private int mode = 0;

    private EJBProtocolConfig config;
    private boolean isStarted = false;

    synchronized public void start() {
        if (log.isDebugEnabled()) {
            log.debug("Start EJB Client connector: " + config.getCommonConfig().getUri());
        }
        isStarted = true;
    }

    synchronized public void stop() {
        if (log.isDebugEnabled()) {
            log.debug("Stop EJB Client connector: " + config.getCommonConfig().getUri());
        }

        // The next send after a restart then builds and starts a fresh client.
        ejbClient = null;
        isStarted = false;
    }

    public EJBProtocolConfig getConfig() {
        return config;
    }

    public void setConfig(ProtocolConfig config) {
        // A config of any other type fails here with ClassCastException.
        this.config = (EJBProtocolConfig) config;
    }

    public int getProtocolMode() {
        return this.mode;
    }

    public Object receive(IBaseContext context) throws IOException {
        return null;
    }

    public Object send(IBaseContext context) throws IOException {
        //如果协议尚未启动那么立即抛出异常
        if (!isStarted()) {
            // The error code is written into the context before the exception is thrown.
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }
        String uri = config.getCommonConfig().getUri();
        if (ejbClient == null) {
            ejbClient = new EJBClient(getConfig());
            if (!ejbClient.start()) {
                // Clearing the field lets the next send try the start again.
                ejbClient = null;
                if (log.isErrorEnabled()) {
                    log.error("EJB启动失败，URL=" + uri);
                }
                throw new IOException("EJB启动失败，URL=" + uri);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("EJB启动成功，URL=" + uri);
                }
            }
        }

        Object originalData = context.getLocalizedValue("originalData");
        if (originalData == null) {
            throw new IOException("The original data to be sent is null!");
        }

        // The original data travels as the only argument of the configured EJB method.
        Object[] obj = new Object[]{originalData};
        Object ob = null;
        try {
            ob = ejbClient.invoke(obj);
            // A null result, including one from a void method, is reported as an IOException.
            if (ob == null) {
                throw new IOException("EJB Response is null");
            }
            if (log.isDebugEnabled()) {
                log.debug("EJBClient has received response message:\n" + LogHelper.format2String(ob));
            }
            return ob;
        } catch (IOException e) {
            throw e;
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

}
