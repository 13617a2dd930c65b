/*
 * Works out the client IP from the connector type stored in the context, parses a key from the raw
 * request bytes, and asks BaseIpCheckService whether that key may connect from that address. HTTP
 * and web-service requests take the servlet request's remote address, unwrapping a
 * BufferServletRequest; TCP requests take the socket's remote host address. A missing key or a
 * failed check records an error on the context, and the data is returned unchanged either way.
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
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.http.server.HTTPServerConnector;
import com.dc.esb.container.protocol.tcp.server.TCPServerConnector;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.container.service.utils.BaseIpCheckService;
import com.dc.esb.container.service.utils.BaseIpKeyParser;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.ServletRequest;

public class BaseIPChecker implements IBaseService {

	private MyLog log=MyLogHelper.getFactory().getLog(BaseIPChecker.class);
	private boolean start;

	@Override
	public IServiceDataObject invoke(IServiceDataObject serviceData,
			IBaseContext context) throws InvokeException {
		Object conn=context.getLocalizedValue("connector"); 
		// Stays "" for other connectors or when no request or socket is found, and is passed to
		// validate as "".
		String clientAddress="";
		if(conn instanceof WSServerConnector||conn instanceof HTTPServerConnector){
			Object obj=context.getLocalizedValue("httpRequest");
			if(obj instanceof BufferServletRequest){
				BufferServletRequest httpRequest=(BufferServletRequest)obj;
				clientAddress=httpRequest.getRequest().getRemoteAddr();
			}else if(obj instanceof ServletRequest){
				ServletRequest httpRequest=(ServletRequest)obj;
				clientAddress=httpRequest.getRemoteAddr();
			}
		}else if(conn instanceof TCPServerConnector){
			Object socket=context.getLocalizedValue("socket");
			if(socket instanceof Socket){
				log.info(((Socket)socket).getRemoteSocketAddress());
				InetSocketAddress remoteAddress=(InetSocketAddress)(((Socket)socket).getRemoteSocketAddress());
				clientAddress=remoteAddress.getAddress().getHostAddress();
			}
		}
		
		// 校验所需的信息从原始数据中解析
		Object data = ContextDataHelper.drawOriginalObject(context);
		byte[] datatemp = null;
		// A String is encoded as UTF-8 and a byte array is used as is; any other type leaves the
		// bytes null for the parser.
		if(data instanceof String){
			try {
				datatemp = ((String)data).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}else if(data instanceof byte[]){
			datatemp = (byte[])data;
		}else{
			log.error("Unsupported Data type:"+data);
		}
		
		BaseIpKeyParser keyparser = new BaseIpKeyParser();
		String key = keyparser.parseKey(datatemp,context);
		// A missing key produces the same error as a failed check.
		if(key==null){
			AdaptorHelper.setError(context, "ip 校验 错误", " user and password is not correct ");
			return serviceData;
		}
		// The key must hold at least one comma; its parts are passed in reverse order, so "x,y"
		// calls validate("y", "x", address).
		String[] content = key.split(",");
		BaseIpCheckService check = BaseIpCheckService.getInstance();
		Boolean passed = check.validate(content[1], content[0], clientAddress);
		if(passed){
			return serviceData;
		}else{
			AdaptorHelper.setError(context, "ip 校验 错误", " user and password is not correct ");
			return serviceData;
		}
	}

	@Override
	public boolean isStarted() {
		return this.start;
	}

	@Override
	public void start() throws ServiceMaintainException {
		this.start=true;
	}

	@Override
	public void stop() throws ServiceMaintainException {
		this.start=false;
	}

}
