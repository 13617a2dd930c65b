/*
 * Serves web service calls over HTTP. POSTs carry requests into the adaptor frame, and GETs return
 * WSDL or XSD documents. `doPost` finds the connector, either its own or the one registered for
 * the request URI, and lets the health detector answer probes first. It then runs one of two
 * modes. In synchronous mode 0 the servlet thread waits on a `ResponseCarrier` until the frame
 * fills it or time runs out. In mode 2 the servlet async context is handed on, so the response is
 * written later. The static `timeout` field is shared: `_doPseudoMode` writes it and `_doSynMode`
 * reads it.
 */
package com.dc.esb.container.protocol.ws.server.http;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ResponseCarrier;
import com.dc.esb.container.protocol.common.impls.CommonInputCheck;
import com.dc.esb.container.protocol.common.interfs.InputCheckException;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.http.server.BufferServletRequest;
import com.dc.esb.container.protocol.ws.WSDataHandler;
import com.dc.esb.container.protocol.ws.WSProtocolConfig;
import com.dc.esb.container.protocol.ws.server.WSServerConnector;
import com.dc.esb.container.protocol.ws.server.WebServiceCenter;
import com.dc.esb.container.protocol.ws.server.factory.Factory;
import com.dc.esb.container.protocol.ws.server.process.RequestAgent;
import com.dc.esb.container.protocol.ws.server.security.WebServiceSecurity;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.transport.http.ListingAgent;

@WebServlet(asyncSupported = true)
public class WebappWebServiceServlet extends HttpServlet {
	public static final String SESSION_ID = "SessionId";
	private static final long serialVersionUID = 1L;

	private final static MyLog log = MyLogHelper.getFactory().getLog(
			WebappWebServiceServlet.class);
	
	/**
	 * Starts as the container timeout plus 5000 ms. The first mode-2 request resets it to the bare
	 * container timeout, and synchronous waits then use that shorter value in every instance.
	 */
	private static int timeout = ContainerConfig.getInstance().getTimeout()+5000;
	
	protected transient ServletConfig servletConfig;
	protected transient ListingAgent agent;
	protected transient String contextRoot = null;
	protected boolean disableREST = false;
	private WSServerConnector connector=null;
	private WSProtocolConfig config = null;
	
	public WebappWebServiceServlet()
	{
	}
	
	/**
	 * Fixing connector and config here makes `doPost` skip the registry lookup. The no-argument
	 * constructor leaves both null, so every request is resolved by URI.
	 */
	public WebappWebServiceServlet(WSServerConnector connector)
	{
		this.connector = connector;
		this.config = (WSProtocolConfig)connector.getConfig();
	}
	
	public WebServiceSecurity getWssecurity(WSProtocolConfig wsBinding)
	{
		return Factory.getWebServiceSecurity(wsBinding);
	}
	public String getServletName() {
		return "WebServiceServlet";
	}

	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The key is the request URI, which has no query string, and it must equal the registered
		// URL exactly.
		IServerConnector connector = (this.connector==null)?WSConnectorCenter.getConnector(request.getRequestURI()):this.connector;
		if(connector==null){
			response.sendError(404, "NO connector found for this URL");
			return;
		}
		BufferServletRequest bufferReq = new BufferServletRequest(request);
		/**
		 * 判断健康标志
		 */
		if(PHealthDetector.dectect(bufferReq, response, ProtocolType.HTTP)){
			return;
		}
		
		WSProtocolConfig config = (this.config==null)?(WSProtocolConfig)connector.getConfig():this.config;
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		IBaseContext context = null;
		// Mode 0 is synchronous and mode 2 is asynchronous. Any other value is only logged, and
		// the method returns without writing a response.
		int mode = config.getMode();
		switch(mode)
		{
			case 0:{
				context = frame.createContext();
				_doSynMode(response, connector, bufferReq, config, frame,
						context);
				break;
			}
			case 2:{
				context = frame.createCachedContext();
				// The async context is started before the hand-off so the response stays open
				// after `doPost` returns.
				AsyncContext asyncContext = request.startAsync();
				_doPseudoMode(response, connector, bufferReq, config, frame,
						context, asyncContext);
				break;
			}
			default:{
				log.error("Unsupported protocol mode: " + mode);
				break;
			}
		}

	}

	private void _doPseudoMode(HttpServletResponse response,
			IServerConnector connector, BufferServletRequest bufferReq,
			WSProtocolConfig config, IAdaptorFrame frame, IBaseContext context,
			final AsyncContext asyncContext) {
    	timeout = ContainerConfig.getInstance().getTimeout();
		// The async limit is the container timeout plus 30 s; for example, 60000 ms becomes 90000
		// ms.
		asyncContext.setTimeout(timeout+30000);
		asyncContext.addListener(new AsyncListener() {

			// On expiry this writes "timeOut" as an error response and completes the context,
			// ending the request.
			public void onTimeout(AsyncEvent arg0) {
				ProtocolConfig config = connector.getConfig();
				HttpServletResponse res = ((HttpServletResponse)asyncContext.getResponse());
				try {
					
					WSDataHandler.writeHttpResponse(res, "timeOut", (WSProtocolConfig) config, true);
				} catch (IOException e) {
					e.printStackTrace();
					log.error("Send timeOut to wsclient failed." ,e);
				}
				asyncContext.complete();
			}

			public void onStartAsync(AsyncEvent arg0) throws IOException {

			}

			public void onError(AsyncEvent arg0) throws IOException {

			}

			public void onComplete(AsyncEvent arg0) throws IOException {

			}
		});
		
		// These key names are what later processing reads from the context, so spellings such as
		// "asyncontext" must stay exactly as they are.
		context.setLocalizedValue("httpRequest",bufferReq);
		context.setLocalizedValue("connector", connector);
		context.setLocalizedValue("asyncontext",asyncContext);
		frame.incomming(context,null,2);
	}

	private void _doSynMode(HttpServletResponse response,
			IServerConnector connector,
			BufferServletRequest bufferReq, WSProtocolConfig config,
			IAdaptorFrame frame, IBaseContext context) throws IOException {
		

		ResponseCarrier wsLock = new ResponseCarrier();
		CommonInputCheck check = null;
		try {
			 // An oversized body only records error ESB-E-000062 on the context, and the request
			 // still goes to the frame. If `InputCheckException` is thrown, `check` stays null and
			 // null is stored under "inputCheck".
			 check = new CommonInputCheck(bufferReq.getInputStream(), (WSProtocolConfig)connector.getConfig());	
	            if(check.overflow())
	            {
	            	String message = "报文超过最大阀值";
	            	AdaptorHelper.setError(context, "ESB-E-000062", message);
	            }
		} catch (InputCheckException e1) {
			e1.printStackTrace();
		}


		context.setLocalizedValue("inputCheck",check);		
		context.setLocalizedValue("httpRequest", bufferReq);
		context.setLocalizedValue("wsLock", wsLock);
		context.setLocalizedValue("httpResponse", response);
		context.setLocalizedValue("connector", connector);

		frame.incomming(context,null, 0);
		
		if(log.isDebugEnabled())
			log.debug("WebService server is waiting in current thread for "+timeout+" ms......");
		// `isAllSet` is tested while holding the lock, so a result already set before this point
		// is not waited for. `wait` may also return early, and an interrupt is ignored, so the
		// state is checked again afterwards.
		synchronized(wsLock)
		{
			try {
				if(!wsLock.isAllSet())
					wsLock.wait(timeout);
			} catch (InterruptedException e) {
			}
		}

		Object result = null;
		boolean wsError = false;
		// No result in time: the carrier is marked set and a fixed timeout text is sent as an
		// error.
		if(!wsLock.isAllSet())
		{
			wsLock.setAllSet(true);
			result = "WebServiceServer over http times out. ESB has not responsed in time!";
			wsError = true;
		}
		else
		{
			result = wsLock.getData();
			wsError = wsLock.isError();
		}
		WSDataHandler.writeHttpResponse(response, result, config, wsError);

	}
	
	public void defines() {
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String url = request.getRequestURL().toString();

		url = new URL(url).getPath();
		if(log.isDebugEnabled())
		{
			log.debug(request.getPathInfo());		
			log.debug(request.getContextPath());
			log.debug(request.getServletPath());			
		}

		if (WebServiceCenter.getInstance().isServiceMappingExist(url)) {
			Map params = request.getParameterMap();
			// "?wsdl=X.wsdl" uses the given name. A bare "?wsdl" derives the name from the last
			// path segment, so /ws/Order gives Order.wsdl. A mapped URL with neither "wsdl" nor
			// "xsd" gets no body written.
			if (url != null && params.containsKey("wsdl")) {
				if(params.get("wsdl")!=null&&!"".equals(((String[]) params.get("wsdl"))[0])){
					String wsdlName=((String[]) params.get("wsdl"))[0];
					RequestAgent.getWSDL(url, response.getWriter(), wsdlName);
				}else{
					String wlsdlname= url.substring(url.lastIndexOf("/")+1);
					wlsdlname = wlsdlname+".wsdl";
					RequestAgent.getWSDL(url, response.getWriter() ,wlsdlname);
				}

			} else if (url != null && params.containsKey("xsd")) {
				// Only the first "xsd" value is used.
				String xsdName = ((String[]) params.get("xsd"))[0];
				RequestAgent.getXSD(url, response.getWriter(), xsdName);
			}

		} else {
			// Unmapped paths ending in .wsdl or .xsd, in any letter case, are served as
			// sub-documents named by their last segment.
			if(url.toLowerCase().endsWith(".wsdl")){
				String wlsdlname= url.substring(url.lastIndexOf("/")+1);
				RequestAgent.getSubWsdlorXsd(url, response.getWriter(),wlsdlname);
				
			}else if(url.toLowerCase().endsWith(".xsd")){
				String xsdname= url.substring(url.lastIndexOf("/")+1);
				RequestAgent.getSubWsdlorXsd(url, response.getWriter(),xsdname);
				
			}else if(occurTimes(url,"/")>=2){
				String wlsdlname= url.substring(url.lastIndexOf("/")+1);
				wlsdlname = wlsdlname+".wsdl";
				RequestAgent.getWSDL(url, response.getWriter(), wlsdlname);
				
			} else{
				response.sendError(404, "NO ServiceMapping For This URL");
			}
		}

	}

	// counts how often string occurs in url
	private int occurTimes(String url,String string){
		// The -2 sentinel makes the first search start at index 0; each later search starts one
		// past the last match. For example, "/a/b" with "/" counts 2.
		int pos = -2 ;
		int n = 0 ;
		while(pos!=-1){
			if(pos == -2){
				pos = - 1 ;
			}
			pos = url.indexOf(string,pos + 1) ;
			if(pos != -1){
				n++ ;
			}
		}
		
		return n ;
	}
	public WSServerConnector getConnector()
	{
		return this.connector;
	}
	
}
