/*
 * Checks that the caller's IP address is allowed for its channel. invoke works out the client
 * address according to the connector type stored in the context. It then asks IpControlManager to
 * validate the "immuneChannelid" value together with that address. A rejection sets ESB-E-000060
 * on the context and is logged, but the input is returned in both cases.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.http.server.HTTPServerConnector;
import com.dc.esb.container.protocol.tcp.server.TCPServerConnector;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.flowcontrol.impl.client.IpControlManager;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletRequest;

public class GSIPCheckerService implements IBaseService {

    private boolean started = true;
    private static final MyLog log = MyLogHelper.getFactory().getLog(GSIPCheckerService.class);

    @Override
    public IServiceDataObject invoke(IServiceDataObject indo, IBaseContext context) throws InvokeException {
        String logicChannel = context.getDelocalizedValue("immuneChannelid");
        Object obj = context.getLocalizedValue("connector");
        // Stays empty for connectors other than WS, HTTP and TCP, or when the expected request or
        // socket object is missing, and in those cases the empty string is what gets validated.
        String clientAddress = "";
        if (obj instanceof WSServerConnector || obj instanceof HTTPServerConnector) {
            obj = context.getLocalizedValue("httpRequest");
            // BufferServletRequest is tested before the plain ServletRequest case, and the address
            // is read from the request it wraps.
            if (obj instanceof BufferServletRequest) {
                BufferServletRequest httpRequest = (BufferServletRequest) obj;
                clientAddress = httpRequest.getRequest().getRemoteAddr();//获取客户端的ip地址
            } else if (obj instanceof ServletRequest) {
                ServletRequest httpRequest = (ServletRequest) obj;
                clientAddress = httpRequest.getRemoteAddr();//获取客户端的ip地址
            }
            
        } else if (obj instanceof TCPServerConnector) {
            obj = context.getLocalizedValue("socket");
            if(obj instanceof Socket) {
            	// Logs the full remote socket address at info level on every TCP call.
            	log.info(((Socket)obj).getRemoteSocketAddress());
            	// The cast assumes an IP socket; getHostAddress gives the address in textual form,
            	// without the port.
            	InetSocketAddress socket = (InetSocketAddress)((Socket)obj).getRemoteSocketAddress();
            	clientAddress = socket.getAddress().getHostAddress();
            }
        }
        // Validation runs for every connector type, so an unresolved address is still checked
        // rather than skipped.
        if (!IpControlManager.getInstance().validate(logicChannel, clientAddress)) {
            String message = "系统" + logicChannel + "[" + clientAddress + "]" + "未被允许访问ESB，IP校验失败";
            AdaptorHelper.setError(context, "ESB-E-000060", message);
            log.error(message);
        }
        return indo;
    }


    @Override
    public boolean isStarted() {
        return this.started;
    }


    @Override
    public void start() throws ServiceMaintainException {
        this.started = true;
    }


    @Override
    public void stop() throws ServiceMaintainException {
        this.started = false;
    }
}
