/*
 * Handles a failed outbound microservice connection by taking it out of the shared pool, getting a
 * replacement from ReConnect, and setting the replacement up the same way the proxy does. Each
 * replacement gets a new listener holding the same URI, reply address, pool and channel group, so
 * a later failure runs the same cycle again.
 */
package com.dc.esb.container.protocol.microservice.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.microservice.ReConnect;
import com.renribex.impls.esb.ESBConfig;
import com.dalnovex.saturn.runtime.impl.protocol.ConnectPool;
import com.dalnovex.saturn.runtime.interfaces.protocol.IConnect;
import com.dalnovex.saturn.runtime.interfaces.protocol.IExceptionListener;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.channels.AsynchronousChannelGroup;

public class ExceptionListener implements IExceptionListener {

    private MyLog log = MyLogHelper.getFactory().getLog(ExceptionListener.class);

    private IConnect connect;

    private ConnectPool connectPool;

    private URI uri;

    private String responseUri;

    private AsynchronousChannelGroup group;

    public ExceptionListener(URI uri,String responseUri,IConnect connect,ConnectPool connectPool,AsynchronousChannelGroup group) {
        this.uri = uri;
        this.responseUri = responseUri;
        this.connect = connect;
        this.connectPool = connectPool;
        this.group = group;
    }

    public void dealException(Throwable throwable) {
        // Removed before reconnecting so that send cannot pick the failed connection while the
        // retry runs.
        connectPool.removeConnect(connect);
        log.error("微服务协议链接"+uri+"发生异常,从协议链接池中移除发起重连", throwable);
        IConnect reConnnect = ReConnect.getInstence().startreconnect(uri, throwable, group);
        if (reConnnect != null) {
            // Copies the failed connection's group id so that deteleConnect can still remove the
            // replacement by its peer URI.
            reConnnect.setGroupID(connect.getGroupID());
            reConnnect.setExceptionListener(new ExceptionListener(uri, responseUri, reConnnect, connectPool, group));
            String loopid = ESBConfig.getConfig().getProperty("cluster.identify");
            // The reply address is announced again because the peer sees the new socket as a new
            // connection.
            String manageMsg = "M,"+loopid+","+responseUri;
            try {
                reConnnect.send(manageMsg.getBytes("utf-8"),null);
                connectPool.addConnect(reConnnect);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            log.error("微服务协议重连被终止，可能由于协议已经停止或不需要重连");
        }
    }
}
