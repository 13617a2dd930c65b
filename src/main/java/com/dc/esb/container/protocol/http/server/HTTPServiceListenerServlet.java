/*
 * Receives HTTP requests, passes them to the container's adaptor frame and returns the reply, in a
 * mode read from the connector config. Once the health detector has declined a request, mode 0
 * blocks the servlet thread on a ResponseCarrier until the frame fills it or the wait runs out,
 * then writes the data itself. Mode 2 starts servlet async processing and leaves the reply to the
 * frame through the stored AsyncContext, with a listener that answers timeOut if no reply comes.
 * Both paths hand request data to the frame as named context values. The static timeout is shared
 * by all requests and is rewritten on each mode-2 request.
 */
package com.dc.esb.container.protocol.http.server;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.common.impls.CommonInputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.http.HTTPDataHandler;
import com.dc.esb.container.protocol.http.HTTPProtocolConfig;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP服务侦听Servlet
 * 接收HTTP请求，交由服务容器处理。
 */
public class HTTPServiceListenerServlet extends HttpServlet
{
	private static final long serialVersionUID = 4745104268349325332L;
	
	private static final MyLog log = MyLogHelper.getFactory()
		.getLog(HTTPServiceListenerServlet.class);
	//同步等待时间
	private static int timeout = ContainerConfig.getInstance().getTimeout() + 5000;
	
	/**
	 * Supplies the mode and protocol config, and is put into every request context under the key
	 * connector.
	 */
	private HTTPServerConnector connector;

	public HTTPServiceListenerServlet(HTTPServerConnector connector) 
	{
		this.connector = connector;
	}
	
	/**
	 * 处理请求，进行分发和打包写回
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException 
	{
		BufferServletRequest bufferRequest = new BufferServletRequest(request);
		// A request the health detector recognises is answered by it alone and never reaches the
		// frame.
		if (PHealthDetector.dectect(bufferRequest, response, ProtocolType.HTTP))
		{
			return;
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("http协议开始接入");
		}
		//获取服务容器处理类
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		// Mode 0 blocks this thread until the frame answers, and mode 2 hands the reply to servlet
		// async processing; any other value only logs an error and writes nothing.
		int mode = connector.getConfig().getMode();
		switch (mode) 
		{	
			// 同步模式
			case 0: {
				serviceInSynMode(response, bufferRequest, frame); break;
			}
			// 伪异步模式
			case 2: {
				IBaseContext context = null;
				// Mode 2 uses a cached context from the frame, while mode 0 creates a fresh one
				// with createContext.
				context = frame.createCachedContext();
				
				// Async processing is started on the original request, not the buffered wrapper,
				// so the response stays open after service returns.
				AsyncContext asyncContext = request.startAsync();
				
					_serviceInPseudoMode(
							response, connector, bufferRequest, frame, context, asyncContext);
			
				break;
			}
			default :
			{
				log.error("Unsupported protocol mode: " + mode);
				break;
			}
		}
	}

	private void _serviceInPseudoMode(
		final HttpServletResponse response,
		final IServerConnector connector,
		final BufferServletRequest bufferReq,
		final IAdaptorFrame frame,
		IBaseContext context,
		final AsyncContext asyncContext)
		throws IOException
	{	
		// Overwrites the static timeout shared with the synchronous path and drops its 5000 ms
		// margin: with a container timeout of 30000, later mode-0 waits use 30000 instead of
		// 35000.
		timeout = ContainerConfig.getInstance().getTimeout();
		// The async limit is 10000 ms past the container timeout, so a timeout of 30000 gives
		// 40000 before onTimeout fires.
		asyncContext.setTimeout(timeout + 10000);
		asyncContext.addListener(new AsyncListener() {
			public void onTimeout(AsyncEvent evt) throws IOException
			{
				if (log.isDebugEnabled())
				{
					log.debug("onTimeout be called.");
				}
				
				ProtocolConfig config = connector.getConfig(); 
				
				try {
					// Writes the literal body timeOut through the protocol's response writer; a
					// failure is only logged, so complete still runs.
					HTTPDataHandler.writeResponse((HttpServletResponse) asyncContext.getResponse(), 
						"timeOut", (HTTPProtocolConfig)config);
				} catch (Exception e) {
					if (log.isErrorEnabled())
                    {
                        log.error("伪异步超时响应发送异常", e);
                    }
				}
				
				asyncContext.complete();
				
				if (log.isDebugEnabled())
				{
					log.debug("onTimeout be called finish.");
				}
			}
			
			public void onStartAsync(AsyncEvent evt)  throws IOException
			{
				
			}
			
			public void onError(AsyncEvent evt)   throws IOException
			{
				
			}
			public void onComplete(AsyncEvent evt)  throws IOException
			{
				
			}
		});
		
		// The frame reads the request, connector and AsyncContext under these keys; no carrier or
		// response object is stored in this mode.
		context.setLocalizedValue("httpRequest", bufferReq);
		context.setLocalizedValue("connector", connector);

		context.setLocalizedValue("asyncontext", asyncContext);
		CommonInputCheck check = null;
		try {
			check = new CommonInputCheck(bufferReq.getInputStream(),
					(HTTPProtocolConfig) connector.getConfig());
		} catch (InputCheckException ex) {
			// If the check can't be built, the trace is printed and null is stored under
			// inputCheck.
			ex.printStackTrace();
		}
		context
				.setLocalizedValue("inputCheck",
						check);
		// 通过伪异步模式进行
		frame.incomming(context, null, 2);
	}
	
	/**
	 * Encodes the string with the platform default charset, writes it and completes the async
	 * context in one step.
	 */
	private void writeResponse(AsyncContext asyncContext,String response )  throws IOException
	{
		HttpServletResponse httpResponse = (HttpServletResponse)asyncContext.getResponse();
		httpResponse.getOutputStream().write(response.getBytes());
		asyncContext.complete();
	}

	/**
	 * 以同步方式进行请求处理
	 */
	private void serviceInSynMode(HttpServletResponse response, 
			BufferServletRequest bufferRequest, IAdaptorFrame frame) 
		throws IOException 
	{
		/*
		 * 锁载体，处理完成后写入响应数据并解除对这个Lock类的阻塞
		 */
		ResponseCarrier httpLock = new ResponseCarrier();
		IBaseContext context = frame.createContext();
			//获取文件上载标识
		String fileUpload = bufferRequest.getRequest().getHeader("FILEUPLOAD");
		// Without a FILEUPLOAD header the body gets an input check; with the header, no check is
		// stored and the ATTACHMENT header value goes into the global FILENAME variable.
		if (fileUpload == null) {
			CommonInputCheck check = null;
			try {
				check = new CommonInputCheck(bufferRequest.getInputStream(),
						connector.getConfig());
			} catch (InputCheckException ex) {
				ex.printStackTrace();
			}

			context
					.setLocalizedValue("inputCheck",
							check);
		} else {//将文件名,存至 ctx
			((ITransferableContext) context).setDelocalizedValue(
					"FILENAME",
					bufferRequest.getRequest().getHeader("ATTACHMENT"), PropertyType.RGLOBALVAR);
		}
		context.setLocalizedValue("httpRequest", bufferRequest);
		//放入锁载体，和响应对象
		context.setLocalizedValue("httpLock", httpLock);
		context.setLocalizedValue("httpResponse", response);
		context.setLocalizedValue("connector", connector);
		//同步方式处理服务请求
		frame.incomming(context, null, 0);
		
		if (log.isDebugEnabled())
		{
			log.debug("Http server is waiting in current thread for " + timeout + " ms......");
		}
		Object result = null;
		// isAllSet is checked under the carrier's lock, so a carrier already filled before this
		// point skips the wait; an interrupt ends the wait early and is then handled like a
		// timeout below.
		synchronized (httpLock) // 加锁，Http线程在此处等待处理完成
		{
			try {
				if (!httpLock.isAllSet())
				{
					httpLock.wait(timeout);
				}
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		
		//如果是文件下载,则直接返回
		String isAttachment = context.getDelocalizedValue("FILEDOWNLOAD");
		// For a download the method returns without writing, even when the carrier was never set.
		if(isAttachment != null && isAttachment.trim().equalsIgnoreCase("true")){
			return ;
		}
		

		// Reaching this branch means the wait ended without the carrier being set, either by
		// timeout or by interrupt.
		if (!httpLock.isAllSet()) // 如果锁没被释放，表示处理超时，ESB没有响应，抛 IOException异常
		{
			httpLock.setAllSet(true);
			throw new IOException("HTTP server timeout, ESB has no response in time.");
		}
		
		result = httpLock.getData();
		// A carrier that is set but holds no data is also treated as an error.
		if (result == null) {
			throw new IOException("The responsed data from ESB is null");
		}
		
		// The carrier's properties travel with the data to the writer.
		HTTPDataHandler.writeResponse(response, result, 
			connector.getConfig(), httpLock.getProperties());
	}
	
	
	public HTTPServerConnector getConnector()
	{
		return connector;
	}
	
	

	@Override
	public void destroy() {
		
		super.destroy();
	}


	

	
}
