/*
 * Works out the caller's IP address from the server connector that carried the request. It then
 * checks that address against IpControlManager for the channel stored under immuneChannelid. HTTP
 * and web-service requests use the servlet remote address, TCP uses the socket's remote host, and
 * JMS uses the host part of the configured provider URL. A rejected address puts error
 * ESB-E-000060 on the context and is logged. The data object is returned unchanged either way, so
 * later steps must read the context error to stop the transaction.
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
import com.dc.esb.container.protocol.jms.JMSBaseConfig;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.jms.server.JMSServerConnector;
import com.dc.esb.container.protocol.tcp.server.TCPServerConnector;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.flowcontrol.impl.client.IpControlManager;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletRequest;

/**
 * 检查请求IP地址，对于不在清单内的IP，系统将阻止其交易 用在渠道交易……上
 */
public class IPCheckerService implements IBaseService {
	private boolean started = true;
	private static final MyLog	log	= MyLogHelper.getFactory().getLog(IPCheckerService.class);

	public IServiceDataObject invoke(IServiceDataObject data,IBaseContext context) throws InvokeException {
		String logicChannel = context.getDelocalizedValue("immuneChannelid");
		Object conn = context.getLocalizedValue("connector");
		// Stays empty when the connector is of no handled kind or the expected request or socket
		// object is absent, and the empty string is still passed to validate.
		String clientAddress = "";
		if (conn instanceof WSServerConnector || conn instanceof HTTPServerConnector) {
			Object obj = context.getLocalizedValue("httpRequest");
			// BufferServletRequest is tested first because it wraps a servlet request, and the
			// remote address is taken from the wrapped one.
			if (obj instanceof BufferServletRequest){
				BufferServletRequest httpRequest = (BufferServletRequest) obj;
				clientAddress = httpRequest.getRequest().getRemoteAddr();
			}else if (obj instanceof ServletRequest){
				ServletRequest httpRequest = (ServletRequest) obj;
				clientAddress = httpRequest.getRemoteAddr();
			}
		} else if(conn instanceof TCPServerConnector){
			Object socket = context.getLocalizedValue("socket");
			if(socket instanceof Socket){
				log.info(((Socket)socket).getRemoteSocketAddress());
				// A connected java.net.Socket reports an InetSocketAddress, and getHostAddress
				// gives its IP in text form.
				InetSocketAddress socket1 = (InetSocketAddress)((Socket)socket).getRemoteSocketAddress();
				clientAddress = socket1.getAddress().getHostAddress();
				
			}
		}else if(conn instanceof JMSServerConnector){
			JMSProtocolConfig config = (JMSProtocolConfig) ((JMSServerConnector)conn).getConfig();
			JMSBaseConfig reqConfig = config.getReqConfig();
			clientAddress = reqConfig.getProviderUrl();
			if(clientAddress.startsWith("tcp")){
				int begin = clientAddress.lastIndexOf("/")+1;
				int end = clientAddress.lastIndexOf(":");
				clientAddress = clientAddress.substring(begin,end);
			}
		}
		//IP验证方式
		if (!IpControlManager.getInstance().validate(logicChannel, clientAddress)) {
			String message = "请求方系统IP" + clientAddress + "不是ESB渠道[" + logicChannel + "]信任的IP，不允许访问ESB";
			AdaptorHelper.setError(context, "ESB-E-000060", message);
			log.error(message);
		}
		return data;
	}

	public boolean isStarted() {
		return this.started;
	}

	public void start() throws ServiceMaintainException {
		// Only flips the flag, which already starts as true.
		this.started = true;
	}

	public void stop() throws ServiceMaintainException {
		this.started = false;
	}

}
