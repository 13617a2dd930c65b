/*
 * Starts an ESB node's admin monitoring client from servlet init; the class handles no HTTP
 * requests itself. The node type from ESBConfig is a bit mask (1 consumer, 2 provider, 4 kernel)
 * that chooses which invokers are registered and which configuration request is made. init
 * registers the invokers, starts the admin listener filtered by location, and then runs a local
 * 202 or 201 admin request through manager.process with the location as the body. It reloads
 * ClientConfig from the returned bytes. Consumer and provider nodes also start a second listener
 * that uses the configured service invoker.
 */
package com.renribex.impls.esb.admin.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.client.invokers.CleanupInvoker;
import com.renribex.impls.esb.client.invokers.ClientLoadInvoker;
import com.renribex.impls.esb.client.invokers.ModMailboxInvoker;
import com.renribex.impls.esb.client.invokers.UpdateServiceInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.IESBConfig;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MonitorClientServlet extends HttpServlet {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MonitorClientServlet.class);
	private IESBConfig adminConfig;
	private int sleepTime;
	private IManageComponent manager;
	private int nodeType;
	
	@Override
	public void init()throws ServletException{
		

		adminConfig=ESBConfig.getConfig();
		// A zero value leaves sleepTime at its default of 0.
		if(adminConfig.getSleepTime()!=0){
			this.sleepTime=adminConfig.getSleepTime();
		}
		//根据配置文件读取dom2对象,必要时使用从管理服务器获取配置.
		String location=null;
		try{
			location= ClientConfig.getInstance().getLocation();
		}catch(Exception e1){
			if(log.isErrorEnabled()){
				AdminServiceException e =new AdminServiceException("LOAD_FILE_ERR",e1);
				log.error(e, e);
			}
			// When location cannot be read, init stops here: no manager is built and no listener
			// is started.
			return ;
		}
		// For example, 3 sets both the consumer and provider bits, and 5 sets both the kernel and
		// consumer bits, so both blocks below run.
		nodeType=adminConfig.getNodeType();
		if(log.isDebugEnabled()){
			log.debug("初始化管理监控客户端:\t"+location);
			log.debug("\t节点类型:"+checkType(this.nodeType));
		}
		
		// This must come before the process calls below, which dispatch to the invokers registered
		// here.
		manager=this.initManager();
		startAdminListener();
		try{
			byte[]locationB=location.getBytes("UTF-8");
			ByteArrayInputStream bis=null;
			//如果配置文件描述的是ClientAdapter实例
			if(isConsumerNode(this.nodeType)||isProviderNode(this.nodeType)){
				//获取服务消息
				Properties pro=new Properties();
				// These properties imitate an incoming admin message, so that 202 is routed to the
				// ClientLoadInvoker registered for consumer and provider nodes.
				pro.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				pro.setProperty("MXSD_ADMIN_SUB_TYPE", "202");
				byte[] ret=manager.process(locationB, pro);
				
				// If the manager returns null, bis stays null and reload receives null.
				if(ret!=null){
					bis=new ByteArrayInputStream(ret);
				}
				IClientConfig cc=ClientConfig.getInstance();
				if(cc instanceof ClientConfig){
					((ClientConfig)cc).reload(bis);
				}
				ConsumerClient.getInstance().setConfig(cc);
				// This second listener gets a null thread pool and an empty selector. Its handler
				// class comes from the reloaded config's service invoker.
				ConsumerClient.getInstance().startProviderListener(
						(IServiceHandler)Class.forName(cc.getServiceInvoker()).newInstance(),null,"");
			}
			
			//如果配置文件描述的是ESBKernalWrapper实例
			if(isKernalNode(this.nodeType)){
				//获取服务消息
				Properties pro=new Properties();
				pro.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				// Kernel nodes request sub-type 201 and only reload the config; no extra listener
				// is started for them.
				pro.setProperty("MXSD_ADMIN_SUB_TYPE", "201");
				//发送消息
				byte[] ret=manager.process(locationB, pro);
				if(ret!=null){
					bis=new ByteArrayInputStream(ret);
				}
				
				//reload 配置
				IClientConfig cc=ClientConfig.getInstance();
				if(cc instanceof ClientConfig){
					((ClientConfig)cc).reload(bis);
				}
				ConsumerClient.getInstance().setConfig(cc);
			}
			
		}catch(Exception e){
			// Only the message is logged here, with no stack trace.
			if(log.isErrorEnabled())
				log.error("LOAD Client config ERROR!"+e);
		}
		
	}
	/**
	 * Builds the debug label with one entry for each bit set in nodeType.
	 */
	private String checkType(int nodeType) {
		StringBuffer sb=new StringBuffer(20);
		if(isConsumerNode(nodeType)){
			sb.append(" JMS接出适配器");
		}
		if(isProviderNode(nodeType)){
			sb.append(" JMS接出适配器");
		}
		if(isKernalNode(nodeType)){
			sb.append(" 核心路由");
		}
		return sb.toString();
	}
	/**
	 * 初始化管理器控制器,不同控制器根据类型,添加对应的Invoker实例.
	 * @return Manager
	 */
	private IManageComponent initManager() {
		this.manager=ManagerFactory.getManager();
		//如果是客户端监控器
		if(isConsumerNode(this.nodeType)||isProviderNode(this.nodeType)){
			// 202 is registered only when the consumer or provider bit is set; 204, 206 and 207
			// are registered for every node type.
			manager.addInvoker("202",new ClientLoadInvoker());
		}
		//如果是核心监控器
		if(isKernalNode(nodeType)){
		}
		
		//所有监控器共同拥有
		//***************批量动作***************//
		manager.addInvoker("204", new UpdateServiceInvoker());
		manager.addInvoker("207", new CleanupInvoker());
		manager.addInvoker("206", new ModMailboxInvoker());
		//***************批量动作***************//
		
		return this.manager;
	}
	private void startAdminListener(){
		IServiceHandler handler=null;
		// handler stays null when this property is missing or the class cannot be instantiated.
		String handerImplName=ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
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
		
		if(handerImplName == null)
			log.error("There is no implement class configuration for serviceHander");
		else{
			try {
				handler=(IServiceHandler)Class.forName(handerImplName).newInstance();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		ConsumerClient listener = ConsumerClient.getInstance();
		//初始化监听队列和本地的serviceInvoker
		IClientConfig cf = null;
		try {
			cf = ClientConfig.getInstance();
			String messageSelector = "";
			// With location NODE1 the selector becomes MXSD_DISTINCT_TO='NODE1'; an empty location
			// leaves the selector empty.
			if(!location.equals("")){
				messageSelector = "MXSD_DISTINCT_TO='"+location+"'"; //新规范选项
				if(log.isDebugEnabled())
					log.debug("MessageSelector for client "+ location+"is "+messageSelector);
			}	
			listener.setConfig(cf);
			// Startup failures are only printed, so init continues without a running admin
			// listener.
			listener.startProviderListener(handler,ESBConfig.createThreadPool("pool-MonitorClientServlet"),messageSelector);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (UnknowServiceException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}

	}
	public static final boolean isKernalNode(int type) {
		// Each test masks a single bit, so a type of 7 counts as kernel, consumer and provider at
		// once.
		return (type & 4) == 4;
	}
	public static final boolean isConsumerNode(int nodeType) {
		return (nodeType & 1) == 1;
	}
	public static final boolean isProviderNode(int nodeType) {
		return (nodeType & 2) == 2;
	}
}
