/*
 * Starts inbound JMS listening when the connector thread runs. run loads the client configuration
 * and calls startProviderListener for the default inbox when all of its address parts are set. It
 * then calls it once more for each configured service except SystemAdminService. Each call takes
 * ConsumerClient.getInstance and gives it the security flag derived from securitySwitch, the
 * client config, a thread pool and a service handler, whose class is named by the
 * com.renribex.esb.client.service.invoker property. The loader calls setConfig before run, so
 * securitySwitch is already in place when listeners start.
 */
package com.renribex.framework.adapter;

import com.dc.eai.adapter.Connector;
import com.dc.eai.config.AdapterConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * 主动监听连接器对象
 */

public class FrameworkESBConnector implements Connector {
	 private static MyLog log = MyLogHelper.getFactory().getLog(FrameworkESBConnector.class); 
     private  int  sleepTime = 10000;
     private  String recServiceName;
     /**
      * Empty by default, which keeps the security flag false unless configuration sets the switch
      * to on, in any letter case.
      */
     private  String   securitySwitch = "";
	 private AdapterConfig adapterConfig;

	public AdapterConfig getConfig() {
		return adapterConfig;
	}

	public void run() {
	//连接器线程启动，启动JMS 监听模块
		  if (log.isDebugEnabled()) {
			  log.debug("----ESBJmsConnector start!!");	   
		    }
		  //加载客户端配置(MXSD_client.xml)
		    IClientConfig cfg = null;
			try {
				cfg = ClientConfig.getInstance();
			} catch (Exception e) {
				if(log.isErrorEnabled()) {
					log.error("MXSD_client.xml config error : " +e);
				}
				e.printStackTrace();
			}

	      //将默认收件箱(即本节点)接收消息的线程启动
	      IAddress defInbox = cfg.getInbox();
	      // An incomplete default inbox is logged as an error and skipped, but the service inboxes
	      // are still processed.
	      if(!isInValid(defInbox)){
		      startProviderListener(defInbox,cfg);
		  }else{
			  log.error("There is no default inbox configuration.");
		  }
	      
	     //将各服务收件箱接收消息的线程启动
	        
	      IServices  service = cfg.getServices();
	      Map<String,IServiceAddress > allService = service.getAllService();
	      // A null service map skips this block without any log, while an empty map logs at debug
	      // level.
	      if(null != allService){
	    	  if(allService.size() != 0){
		        Set<String> serviceNameSet  = allService.keySet();
		        Iterator<String> iterator = serviceNameSet.iterator();
		        while(iterator.hasNext()){
		        	String  serviceName =  iterator.next();
		        	IAddress  inbox = null;
		        	// Service in-addresses are not run through the isInValid check that the
		        	// default inbox gets.
		        	inbox = service.getIServiceAddress(serviceName).getInAddress();
		            
		            // SystemAdminService never triggers its own startProviderListener call here.
		            if(!"SystemAdminService".equals(serviceName)){
		            	startProviderListener(inbox, cfg);
		            }
		      }
	    	  }else{
	    	    log.debug("You have not config services! please check your client configuration"); 
	    	  }
	      }
	      
	      
	      if (log.isDebugEnabled()) {
			  log.debug("----ESBJmsConnector end!!");	   
		    }
       
	}
	
	/**
	 * Failures are logged and printed, not rethrown, so run goes on to the next inbox after a
	 * failed one.
	 */
	private void  startProviderListener(IAddress address, IClientConfig cfg){
		 ConsumerClient listener = null; 
	     try {
	    	listener = ConsumerClient.getInstance();
	    	boolean   securityFlag = false;
			if("on".equalsIgnoreCase(securitySwitch)){
				  securityFlag = true;
			 }
		    listener.setSecurityFlag(securityFlag);
		} catch (Exception e1) {
			if(log.isErrorEnabled()) {
				log.error("connnector config error : " + e1);
			}
			e1.printStackTrace();
		}
	      listener.setConfig(cfg);
	        //新建执行服务的线程池
	      listener.setExecutor(ESBConfig.createThreadPool("pool-FrameworkESBConnector"));
	        //新建处理handler类
	      IServiceHandler hander= null;
	      // The handler class needs a public no-argument constructor; if the property is absent or
	      // creation fails, the handler is left null.
	      String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
	      if(handerImplName == null){
	    	  log.error("There is no implement class configuration for serviceHander");
	      }else{
		      try {
					hander = (IServiceHandler) Class.forName(handerImplName).newInstance();
				} catch (Throwable e) {
					e.printStackTrace();
				}
	      }
	         
	         //发布服务时输入空字符串
	         try {
	             // Each of the three checked exceptions below is logged and printed and never
	             // reaches run.
	             listener.startProviderListener(hander,ESBConfig.createThreadPool("pool-FrameworkESBConnector"), "");
	         } catch (JMSException e) {
	             if (log.isErrorEnabled()) {
	                 log.error("connnector exception : " + e);
	             }

	             e.printStackTrace();
	         } catch (UnknowServiceException e) {
	             if (log.isErrorEnabled()) {
	                 log.error("connnectoception : " + e);
	             }

	             e.printStackTrace();
	         } catch (NamingException e) {
	             if (log.isErrorEnabled()) {
	                 log.error("connnector exception : " + e);
	             }

	             e.printStackTrace();
	         }
	}

	public void setConfig(AdapterConfig adapterConfig) {
		this.adapterConfig = adapterConfig;
		String sleepTimeTmp = adapterConfig.getAttribute("sleepTime");
		// An absent or empty sleepTime keeps 10000; a non-numeric value throws
		// NumberFormatException out of setConfig.
		if (null != sleepTimeTmp && sleepTimeTmp.length() != 0) {
			sleepTime = Integer.parseInt(sleepTimeTmp);
		}
	    if(null != adapterConfig.getAttribute("recServiceName")){
	    	recServiceName =  adapterConfig.getAttribute("recServiceName");
	    }	
	    //安全加密开关
		if(null != adapterConfig.getAttribute("securitySwitch")){
			securitySwitch =  adapterConfig.getAttribute("securitySwitch");
		}	
	}
	
	//检查地址的合法性，地址本身及4个参数都不能为null
	private boolean  isInValid(IAddress inbox){
		boolean  result = false;
		if(inbox == null 
				|| inbox.getJNDIContextFactory() == null
				|| inbox.getProviderURL() == null
				|| inbox.getQueueConnectionFactory() == null 
				|| inbox.getQueueName() == null ){
			
			result = true;
		}
		
		return result;
	}

}
