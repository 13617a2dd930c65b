/*
 * Connects the HTTP protocol to the ESB server side: start registers a listener servlet under the
 * configured URI in the embedded Jetty server or the web-app host, and stop removes it. receive
 * reads the request stored in the context, converts it by the configured action and encoding, and
 * publishes the encoding, URL and attachment name to the context. send returns the reply in one of
 * two ways: mode 0 fills a ResponseCarrier and wakes the waiting thread, and mode 2 writes to the
 * servlet AsyncContext. setConfig must run before start, and receive and send throw until start
 * has succeeded.
 */
package com.dc.esb.container.protocol.http.server;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.common.interfs.InputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;
import com.dc.esb.container.protocol.http.HTTPConstants;
import com.dc.esb.container.protocol.http.HTTPDataHandler;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.AsyncContext;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

public class HTTPServerConnector implements IServerConnector {

	/**
	 * Context key under which the AsyncContext for pseudo-asynchronous replies is stored.
	 */
	public static final String ASYNCONTEXT = "asyncontext";
	
	private static MyLog LOG = MyLogHelper.getFactory().getLog(HTTPServerConnector.class);

	private HTTPProtocolConfig config;
	
	/**
	 * Copied from the config in setConfig and read again on every send.
	 */
	private int mode = 0;

	private String uri = "";
	
	/**
	 * Set only after the servlet is registered; start and stop are synchronized, so concurrent
	 * calls cannot register or remove twice.
	 */
	private boolean isStarted = false;

	public synchronized void start() throws ConnectException {
		if (this.isStarted()) {
			return;
		}
		this.uri = config.getCommonConfig().getURI();
		if (!uri.endsWith("/"))
			uri = uri + "/";
		if (!uri.endsWith("*"))
			uri = uri + "*";
		try {
			//按服务类型选择Jetty服务或WebApp容器注册Servlet
			if ("jetty".equals(config.getReqConfig().getServerType())) {
				HttpServer.getInstance().addServletMapping(this.uri, new HTTPServiceListenerServlet(this));
			} else {
				WebAppServletHost.getInstance().addServletMapping(this.uri, new HTTPServiceListenerServlet(this));
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return;
		}
		this.isStarted = true;
	}
	
	public synchronized void stop() throws ConnectException {
		if (!this.isStarted()) {
			return;
		}
		Servlet servlet = null;
		//按服务类型选择Jetty服务或WebApp容器注销Servlet
		if ("jetty".equals(config.getReqConfig().getServerType())) {
			servlet = HttpServer.getInstance().removeServletMapping(this.uri);
		} else {
			servlet = WebAppServletHost.getInstance().removeServletMapping(this.uri);
		}
		if (servlet != null) {
			servlet.destroy();
		}
		this.isStarted = false;
	}
	
	public boolean isStarted() {
		return this.isStarted;
	}
	
	public HTTPProtocolConfig getConfig() {
		return config;
	}

	public void setConfig(ProtocolConfig config) {
		this.config = (HTTPProtocolConfig) config;
		this.mode = config.getMode();
	}

	public int getProtocolMode() {
		return mode;
	}
	
	public Object receive(IBaseContext context) throws IOException {
		if (!this.isStarted()) {
			String msg = "协议没有启动，读取数据失败";
			AdaptorHelper.setError(context,"ESB-E-000042", msg);
			throw new IOException(msg);
		}
		TimeUtil tu = null;
		if (LOG.isInfoEnabled()) {
			tu = new TimeUtil();
			tu.startRec();
		}
		Object obj = null;
		BufferServletRequest request = (BufferServletRequest)context.getLocalizedValue("httpRequest");

		InputCheck check = (InputCheck)context.getLocalizedValue("inputCheck");
		try {
			// A missing check counts as not overflowed; an overflowing one skips reading, leaving
			// obj null with ESB-E-000062 on the context.
			if(check==null||check!=null&&!check.overflow()){//判断报文是否超过最大阀值
				if(check!=null)
					request.getRequest().setAttribute("InputCheck", check);
				obj = HTTPDataHandler.readRequest(request, config);
				String encoding = config.getReqConfig().getEncoding();
				if(obj instanceof byte[]) {
					if(LOG.isDebugEnabled())
					LOG.debug("HTTPServer has received request message:\n" + LogHelper.format2String(obj, encoding));
					if (LOG.isInfoEnabled()) {
						tu.endRec();
						LOG.info(tu.output("HTTP接收数据 "));
					}
					// Serialized bytes become an object only under the serialize action, and other
					// bytes become a String under the string action. Otherwise, when the
					// transferEncoding parameter is "true", they are re-encoded from the
					// configured encoding to UTF-8, e.g. GBK request bytes end up as UTF-8 bytes;
					// without it they pass unchanged.
					if (ObjectHelper.isSerializableByte((byte[])obj)) {
						if(config.getReqConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSERIALIZE) {
							obj = ObjectHelper.byteArrayToObject((byte[])obj);
						}
					} else {
						if (config.getReqConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOSTRING) {
							obj = new String((byte[])obj, encoding);
						} else {
							//处理utf-8编码
							String transfer = config.getAdvancedParam("transferEncoding");
							transfer = transfer==null ? "false": transfer;
							if(transfer.equalsIgnoreCase("true")){
								obj = new String((byte[])obj, encoding).getBytes("utf-8");
							}
						}
					}
				}
				// A blank or missing request encoding is published as utf-8.
				encoding = encoding!=null&&encoding.trim().length()>0?encoding:"utf-8";
				((ITransferableContext)context).setDelocalizedValue("message_encoding", encoding,PropertyType.RGLOBALVAR);
				((ITransferableContext)context).setDelocalizedValue("CURRENTURL", 
						config.getCommonConfig().getURI(),PropertyType.RGLOBALVAR);
				// Set by FileMethodReader when the body was saved to a file.
				Object attchment = request.getRequest().getAttribute("ATTACHMENT");
				if(attchment!=null){
					((ITransferableContext)context).setDelocalizedValue("ATTACHMENT", (String)attchment,PropertyType.RGLOBALVAR);
				}
			}else{
				String message = "报文超过最大阀值";
				AdaptorHelper.setError(context,"ESB-E-000062", message);
			}
		} catch (InputCheckException e) {
			e.printStackTrace();
			// A failing check is rethrown as an IOException with the original as its cause.
			throw new IOException(e);
		}
		return obj;
	}

	public Object send(IBaseContext context) throws IOException {
		if (!this.isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context,"ESB-E-000043", msg);
			throw new IOException(msg);
		}
		TimeUtil tu = null;
		if (LOG.isInfoEnabled()) {
			tu = new TimeUtil();
			tu.startRec();
		}
		// Mode 0 replies synchronously and 2 pseudo-asynchronously; any other mode logs an error
		// and returns null.
		mode = config.getMode();
		switch (mode) {
		case 0:
			return this._sendInSynMode(context);
		case 2:
			return this._sendInPseudoMode(context);
		default:
			LOG.error("Unsupported protocol mode: " + mode);
			if (LOG.isInfoEnabled()) {
				tu.endRec();
				LOG.info(tu.output("HTTP发送数据 "));
			}
			return null;
		}
	}
	
	private Object _sendInPseudoMode(IBaseContext context) throws IOException {
		// A null reply cannot be written, so it fails with an IOException before the async context
		// is touched.
		Object obj = ContextDataHelper.drawOriginalObject(context);
		if(obj==null) {
			throw new IOException("The responsed data from ESB is null");
		}
		AsyncContext asyncContext = (AsyncContext)context.getLocalizedValue(ASYNCONTEXT);
		HttpServletResponse response = (HttpServletResponse)asyncContext.getResponse();
		String encoding = this.config.getRespConfig().getEncoding();
		// Reverses the receive conversion: with the bytes action and transferEncoding "true",
		// UTF-8 reply bytes are re-encoded into the response encoding; with another action and a
		// non-UTF-8 encoding, byte replies are decoded as UTF-8 into a String.
		if (this.config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOBYTES) {
			//处理utf-8编码
			String isTransfer = config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer==null ? "false": isTransfer;
			if(isTransfer.equalsIgnoreCase("true")){
				try {
					if(obj instanceof byte[])
						obj = new String((byte[])obj, "utf-8").getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
			}
		} else if (!encoding.equalsIgnoreCase("utf-8")) {
			try {
				if(obj instanceof byte[])
					obj = new String((byte[])obj, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Write errors are only logged, so complete still runs and ends the async request.
		try {
		    HTTPDataHandler.writeResponse(response, obj,this.config);
		} catch (Exception e) {
			if(LOG.isErrorEnabled())
				LOG.error("伪异步超时响应发送异常", e);
		} 
		asyncContext.complete();
		return null;
	}
	
	private Object _sendInSynMode(IBaseContext context) {
		ResponseCarrier httpLock = (ResponseCarrier)context.getLocalizedValue("httpLock");
		// Acts once per carrier: with no carrier, or one already marked all-set, nothing is done
		// and null is returned.
		if (httpLock != null && ! httpLock.isAllSet()) {
			Object obj = ContextDataHelper.drawOriginalObject(context);
			if(obj==null) {
				return null;
			}
			String encoding = config.getRespConfig().getEncoding();
			// Same reply conversion as in _sendInPseudoMode.
			if (this.config.getRespConfig().getAction() == HTTPConstants.DEFAULT_ACTION_TOBYTES) {
				String isTransfer = config.getAdvancedParam("transferEncoding");
				isTransfer = isTransfer==null ? "false": isTransfer;
				if(isTransfer.equalsIgnoreCase("true")){
					try {
						if(obj instanceof byte[])
							obj = new String((byte[])obj, "utf-8").getBytes(encoding);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
				}
			} else if (!encoding.equalsIgnoreCase("utf-8")) {
				try {
					if(obj instanceof byte[])
						obj = new String((byte[])obj, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			// The reply bytes and allSet are set before notify, so the woken thread sees complete
			// data; notify wakes one thread waiting on the carrier's monitor.
			httpLock.setData(ObjectHelper.objectToByteArray(obj));
			String refid = context.getDelocalizedValue("inputReferenceID");
			if (refid != null) {
				httpLock.setProperty("inputReferenceID", refid);
			}
			httpLock.setAllSet(true);
			//唤醒等待响应的线程
			synchronized (httpLock) {
				httpLock.notify();
			}
		}
		return null;
	}

}
