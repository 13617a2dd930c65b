/*
 * Runs the ESB admin server as a servlet. init opens the database, registers admin invokers on the
 * factory's manager and starts a provider listener whose selector limits delivery to messages
 * addressed to this node's configured location. Each POST or GET body is read whole and its HTTP
 * headers are copied into properties with upper-cased names. Both are handed to manager.process,
 * and the returned bytes are decoded as UTF-8. The reply is written back only when the
 * ResposeDataSendAble init parameter is set. doPost relies on the manager that init stores.
 */
package com.renribex.impls.esb.admin.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.admin.dbprocess.DBConnection;
import com.renribex.impls.esb.admin.invokers.AddServiceInvoker;
import com.renribex.impls.esb.admin.invokers.CleanupInvoker;
import com.renribex.impls.esb.admin.invokers.DeleteServiceInvoker;
import com.renribex.impls.esb.admin.invokers.LoadClientInvoker;
import com.renribex.impls.esb.admin.invokers.LoadESBInvoker;
import com.renribex.impls.esb.admin.invokers.LogInvoker;
import com.renribex.impls.esb.admin.invokers.ModMailboxInvoker;
import com.renribex.impls.esb.admin.invokers.ServerDBProInvoker;
import com.renribex.impls.esb.admin.invokers.UpdateServiceInvoker;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AdminServerServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static MyLog log = MyLogHelper.getFactory().getLog(AdminServerServlet.class);
	
	/**
	 * Static, so it is shared by every instance of this servlet; it is assigned on each init call.
	 */
	private static ESBConfig adminConfig;
	private int sleepTime=10*1000;
	private ConsumerClient listener;
	private IManageComponent manager;
	
	@Override
	public void init() throws ServletException {
		super.init();
		// The admin server's invokers read the console's database, as the console's StartJSFServer loads it first.
		DBConnection.init();
		// The manager is built before the listener starts and is kept for doPost, which dispatches
		// every request through it.
		this.manager=this.initManager();
		this.listener = ConsumerClient.getInstance();
		if(log.isInfoEnabled())
			log.info("ESB adminSrv 控制器开始执行初始化...");
		adminConfig = ESBConfig.getConfig();
		
			if (adminConfig.getSleepTime() == 0) {
				sleepTime = adminConfig.getSleepTime();
			}
			ClientConfig ccf = null;
			try {
				ccf = (ClientConfig) ClientConfig.getInstance();
				listener.setConfig(ccf);
				IServiceHandler handler=null;
				// The handler class is named by configuration and built by its no-arg constructor.
				// If the property is missing or instantiation throws, handler stays null and is
				// still passed to startProviderListener below.
				String handerImplName=ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
				if(handerImplName == null)
					log.error("There is no implement class configuration for serviceHander");
				else{
					try {
						handler=(IServiceHandler)Class.forName(handerImplName).newInstance();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// location stays empty when ClientConfig cannot be read, and an empty selector is
				// then used.
				String location = "";
				try {
					location = ClientConfig.getInstance().getLocation();
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (SAXException e2) {
					e2.printStackTrace();
				} catch (ParserConfigurationException e2) {
					e2.printStackTrace();
				}
				String messageSelector = "";
				if(!location.equals("")){
					// With location NODE1 the selector becomes MXSD_DISTINCT_TO='NODE1'.
					messageSelector = "MXSD_DISTINCT_TO='"+location+"'";
					if(log.isDebugEnabled())
						log.debug("MessageSelector for AdminServer "+ location+"is "+messageSelector);
				}
				listener.startProviderListener(handler,ESBConfig.createThreadPool("pool-AdminServerServlet"),messageSelector);
			} catch (Throwable th) {
				if(log.isErrorEnabled())
					log.error("管理监控服务启动失败:" + th.getMessage(), th);
			}

		if(log.isInfoEnabled())
			log.info("ESB adminSrv 控制器初始化执行结束");
		
	}
	
	/**
	 * The keys are the same values that MonitorClientServlet sends as MXSD_ADMIN_SUB_TYPE, for
	 * example 202 paired with LoadClientInvoker; "ESBcommand" is a non-numeric key alongside them.
	 */
	private IManageComponent initManager(){
		manager=ManagerFactory.getManager();
		manager.addInvoker("201",new LoadESBInvoker());
		manager.addInvoker("202",new LoadClientInvoker());
		manager.addInvoker("ESBcommand",new ServerDBProInvoker());
		manager.addInvoker("208",new LogInvoker());
		//***************批量动作***************//
		manager.addInvoker("203", new AddServiceInvoker());
		manager.addInvoker("205", new DeleteServiceInvoker());
		manager.addInvoker("204", new UpdateServiceInvoker());
		manager.addInvoker("207",new CleanupInvoker());
		manager.addInvoker("206",new ModMailboxInvoker());
		//***************批量动作***************//
		
		return manager;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		if(log.isDebugEnabled())
			log.info("adminSrv 控制器接受请求开始执行...");
		
		// If UTF-8 decoding fails, this text is what reaches responseToPage.
		String result = "Default ERROR";
		
		//get the input stream
		InputStream stream = null;
		try {
			stream = request.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			// available() gives only what is buffered (Tomcat: 1 before the first read); the
			// whole body is Content-Length bytes.
			int length = Math.max(request.getContentLength(), 0);
			// getContentLength returns -1 when the length is unknown. Clamping it to 0 gives an
			// empty array, so readFully reads nothing instead of failing on a negative size.
			byte[] bytes = new byte[length];
			try {
				// readFully blocks until the array is full and throws EOFException if the body
				// ends early. That exception is only printed, and the partly filled array is still
				// processed.
				new DataInputStream(stream).readFully(bytes);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			//构造一个msgHeaders
			Enumeration propNames = request.getHeaderNames();
			// Header names that differ only in case collapse into one key, and the last one seen
			// wins. For a repeated header, getHeader supplies only its first value.
			Properties msgHeaders=new Properties();
			while(propNames.hasMoreElements()){
				String name=(String)propNames.nextElement();
				// Tomcat hands header names in lower case; the admin headers are MXSD_... in upper case.
				msgHeaders.setProperty(name.toUpperCase(), request.getHeader(name));
			}
			//调用管理器处理xml
			byte[] retInfo=manager.process(bytes, msgHeaders);
			try {
				// The reply is always decoded here as UTF-8; responseToPage then re-encodes it
				// with the configured encoding.
				result = new String(retInfo,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}

		//response to display page
		responseToPage(request,response,result);
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// A GET usually has no body, so length is 0 and the manager receives an empty array with
		// the headers.
		this.doPost(request,response);
	}
	
	private void responseToPage(HttpServletRequest request, HttpServletResponse response,
			String xmlString) {
			
			// Only whether this is present matters: any non-empty value enables writing the body.
			String sendClass = this.getInitParameter("ResposeDataSendAble");
			
			String encoding=this.getInitParameter("encoding");
			if(encoding==null){
				encoding="UTF-8";
			}
			// When the parameter is absent or empty, nothing is written and the client gets an
			// empty response.
			if(sendClass != null && !sendClass.equals("")){
				try {
					response.setContentType("text/xml;charset=" + encoding);
					response.getOutputStream().write(xmlString.getBytes(encoding));
				} catch (IOException e) {
					log.error(e);
				}
			}
			if(log.isDebugEnabled())
				log.info("发送响应数据结束!!");
	}

}
