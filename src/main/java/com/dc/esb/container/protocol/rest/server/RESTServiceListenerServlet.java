/*
 * Receives GET, POST, PUT and DELETE requests on one path, since all four delegate to service.
 * Health probes are answered directly. Any other request is stored in a new adaptor context along
 * with the response, the connector and a ResponseCarrier, and then passed to the adaptor frame.
 * The servlet thread then blocks on that carrier until the ESB marks it complete or the timeout
 * expires. It then writes the carried result through RESTDataHandler, using the connector's
 * config.
 */
package com.dc.esb.container.protocol.rest.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.rest.RESTDataHandler;
import com.dc.esb.container.protocol.rest.RESTProtocolConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RESTServiceListenerServlet extends HttpServlet {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            RESTServiceListenerServlet.class);
    /**
     * Computed once at class load as the container timeout plus 5000 ms of wait time; a container
     * value of 30000 gives a 35000 ms wait.
     */
    private static int timeout = ContainerConfig.getInstance().getTimeout() + 5 * 1000;

    private RESTProtocolConfig config;
    private RESTServerConnector connector;

    /**
     * The connector supplies the config and is handed on to each request's context.
     */
    public RESTServiceListenerServlet(RESTServerConnector connector) {
        this.connector = connector;
        this.config = connector.getConfig();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        service(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        service(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        service(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        service(request, response);
    }

    @Override
    public void service(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {

        // 带缓存buffer的包装器
        BufferServletRequest bufferRequest = new BufferServletRequest(request);
        // A request the health detector handles is finished there and never reaches the frame.
        if (PHealthDetector.dectect(bufferRequest, response,
                ProtocolType.HTTP)) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("http协议开始接入");
        }

        // 初始化HTTP请求响应锁，此对象是实现HTTP响应同步的关键
        ResponseCarrier httpLock = new ResponseCarrier();

        IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
        IBaseContext context = frame.createContext();
        // Request, lock, response and connector go into the context under these names, and the
        // frame receives them only through the context.
        context.setLocalizedValue("httpRequest", bufferRequest);
        context.setLocalizedValue("httpLock", httpLock);
        context.setLocalizedValue("httpResponse", response);
        context.setLocalizedValue("connector", connector);
        // This thread then depends on another party filling httpLock and notifying it; otherwise
        // it waits the full timeout.
        frame.incomming(context, null, 0);

        if (log.isDebugEnabled()) {
            log.debug("Http server is waiting in current thread for "
                    + timeout + " ms......");
        }

        Object result = null;
        synchronized (httpLock) {
            try {
                // Checking isAllSet while holding the lock means a response that arrived before
                // the wait is not missed. An interrupt is ignored and falls through to the same
                // check.
                if (!httpLock.isAllSet())
                    httpLock.wait(timeout);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // A carrier that is still incomplete counts as a timeout, reported to the container as an
        // IOException.
        if (!httpLock.isAllSet()) {
            httpLock.setAllSet(true); // 让后续不再输出数据
            throw new IOException(
                    "HTTP server timeout, ESB has no response in time.");
        }

        result = httpLock.getData();
        // A completed carrier with null data is also treated as a failure.
        if(result == null){
            throw new IOException("The responsed data from ESB is null");
        }

        // Reads the connector's current config at write time rather than the copy taken in the
        // constructor.
        RESTDataHandler.writeResponse(response, result,
                connector.getConfig());
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
