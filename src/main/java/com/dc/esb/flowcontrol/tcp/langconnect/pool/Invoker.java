/*
 * Sends flow-control token requests over a pooled connection to a main or backup (sub) server, and
 * answers ALLBROKEN whenever no remote result can be had. reInit copies settings from
 * TokenClientConfig into ClientConfig. It then calls restart if either restart flag is set, and
 * finally calls init when the token and management properties allow it. init and restart create,
 * register with ConnectorManager, stop or rebuild one ReConnect per flow. doInvoke takes a client
 * from ConnectorManager's pools for each request, so these methods share the static flags and
 * ConnectorManager's registry.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.TokenClientConfig;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.ITokenClientConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Client;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.ReConnect;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;

public class Invoker {
	private static MyLog logger = MyLogHelper.getFactory().getLog(Invoker.class);
	/**
	 * The main and sub disable flags are combined by bitwise OR; as doInvoke's debug messages
	 * state, returning this value means local flow control is used.
	 */
	public static final Integer ALLBROKEN = ConnectorManager.getMAIN_DISABLE()|ConnectorManager.getSUB_DISABLE();
	/**
	 * When true, init's main-flow thread creates nothing; restart sets it back to false when no
	 * main client is registered and the token property is "true".
	 */
	private static boolean mainRestart = false;
	private static boolean subRestart = false;
	
	public static void setMainRestart(boolean mainRestart) {
		Invoker.mainRestart = mainRestart;
	}

	public static void setSubRestart(boolean subRestart) {
		Invoker.subRestart = subRestart;
	}

	/**
	 * The flags are read when each thread runs, not when init is called; the sub thread starts
	 * only when getUseSub() is true, and daemon threads do not keep the JVM alive.
	 */
	public static void init() {
		ITokenClientConfig config = TokenClientConfig.getConfig();
		
		//主流程
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ReConnect c = null;
				if (!mainRestart) {
					c = new ReConnect(ClientConfig.getServerIp(), 
							ClientConfig.getCommandServerPort(), ClientConfig.getFlowWaitTime(), false);
					// The ReConnect is registered under its flow type before it starts, so restart
					// can find it later through getCreateClient.
					ConnectorManager.addCreateClient(c, ConnectorManager.getMAIN());
					c.setCurrentType(ConnectorManager.getMAIN());
					c.start();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		if(config.getUseSub()){
			//备份流程
			Thread t1 = new Thread(new Runnable() {
				@Override
				public void run() {
					Client c = null;
					if (!subRestart) {
						c = new ReConnect(ClientConfig.getSubServerIp(), 
								ClientConfig.getSubCommandServerPort(), ClientConfig.getFlowWaitTime(), false);
						ConnectorManager.addCreateClient(c, ConnectorManager.getSUB());
						c.setCurrentType(ConnectorManager.getSUB());
						c.start();
					}
				}
			});
			t1.setDaemon(true);
			t1.start();
		}
	}
	
	//按当前配置重建主备流程的维护client，或将其停止
	public static void restart() {
		ITokenClientConfig config = TokenClientConfig.getConfig();
		String val = ESBConfig.getConfig().getProperty("esb.container.token");
		Client client = null;
		ReConnect reClient = null;
		
		//主流程监控
		if((reClient = (ReConnect)ConnectorManager.getCreateClient(ConnectorManager.getMAIN())) != null) {
			// Here a missing esb.management counts as "false", while reInit treats a missing or
			// empty value as "true".
			if ("true".equals(val) && 
					ESBConfig.getConfig().getProperty("esb.management", "false").equals("true")) {
				//reInit后，主流程client中各项参数值变更
				String ip = ClientConfig.getServerIp();
				int port = ClientConfig.getCommandServerPort();
				int flowWaitTime = ClientConfig.getFlowWaitTime();
				
				//关闭主流程维护client
				reClient.stop();
				//关闭主流程client池
				while (ConnectorManager.getPoolSize(ConnectorManager.getMAIN()) > 0) {
					client = ConnectorManager.getClient(ConnectorManager.getMAIN());
					if (client != null) 
						client.stop();
				}
				//启动新的reClient
				ReConnect newReClient = new ReConnect(ip, port, flowWaitTime, false);
				newReClient.setCurrentType(ConnectorManager.getMAIN());
				ConnectorManager.addCreateClient(newReClient, ConnectorManager.getMAIN());
				newReClient.start();
			} else {
				// Turning keep off before stop, instead of replacing the client, leaves this flow
				// without a maintenance client.
				reClient.setKeep(false);
				reClient.stop();
			}
		} else {
			// Clearing the flag lets the next init create a fresh main client.
			if ("true".equals(val))
				mainRestart = false;
		}
		
		//备流程监控
		if((reClient = (ReConnect)ConnectorManager.getCreateClient(ConnectorManager.getSUB())) != null) {
			if ("true".equals(val) && config.getUseSub() &&
					ESBConfig.getConfig().getProperty("esb.management", "false").equals("true")) {
				//reInit后，备流程client中各项参数值变更
				String ip = ClientConfig.getSubServerIp();
				int port = ClientConfig.getSubCommandServerPort();
				int flowWaitTime = ClientConfig.getFlowWaitTime();
				
				//关闭备流程维护client
				reClient.stop();
				//关闭备流程client池
				while (ConnectorManager.getPoolSize(ConnectorManager.getSUB()) > 0) {
					client = ConnectorManager.getClient(ConnectorManager.getSUB());
					if (client != null)
						client.stop();
				}
				//启动新的reClient
				ReConnect newReClient = new ReConnect(ip, port, flowWaitTime, false);
				newReClient.setCurrentType(ConnectorManager.getSUB());
				ConnectorManager.addCreateClient(newReClient, ConnectorManager.getSUB());
				newReClient.start();
			} else {
				reClient.setKeep(false);
				reClient.stop();
			}
		} else {
			// The sub flag is cleared only when the sub flow is also enabled in config.
			if ("true".equals(val) && config.getUseSub())
				subRestart = false;
		}
	}
	
	/**
	 * Restore requests choose the pool by tokenId prefix, with up to five attempts; other requests
	 * take one client from ConnectorManager. An empty or null response, a missing client or any
	 * exception gives ALLBROKEN.
	 */
	public static Object doInvoke(Properties properties) {
		Client client = null;
		if ("RESTOREPRO".equals(properties.getProperty(TokenKeywords.PROCESSTYPE))) {//处理上下文回滚需要
			// A RESTOREPRO request must carry a TOKENID property, because startsWith is called on
			// it outside the try block.
			String tokenId = properties.getProperty(TokenKeywords.TOKENID);
			//tokenId同时匹配主备流程名称时，按照名称关系取得结果
			//兼容主备流程名称相同配置
			if (tokenId.startsWith(ClientConfig.getMainFlowName()) && 
					tokenId.startsWith(ClientConfig.getSubFlowName())) {
				// Example: main "FLOWA1", sub "FLOWA" and tokenId "FLOWA1-07" match both; main
				// starts with sub, so main is used. With main "FLOWA" and sub "FLOWA1" the sub
				// pool is used, and equal names pick main.
				if (ClientConfig.getMainFlowName().startsWith(ClientConfig.getSubFlowName())) {
					// The five attempts follow each other with no delay between them.
					for (int time = 0; time < 5; time++) {
						if (logger.isDebugEnabled())
							logger.debug("get restore client for main flow");
						if ((client = ConnectorManager.getClient(ConnectorManager.getMAIN())) != null)
							break;
					}
				} else {
					for (int time = 0; time < 5; time++) {
						if (logger.isDebugEnabled())
							logger.debug("get restore client for sub flow");
						if ((client = ConnectorManager.getClient(ConnectorManager.getSUB())) != null)
							break;
					}
				}
			} 
			else if (tokenId.startsWith(ClientConfig.getMainFlowName())) {
				//以流水号开头判断主流程
				for (int time = 0; time < 5; time++) {
					if (logger.isDebugEnabled())
						logger.debug("get restore client for main flow");
					if ((client = ConnectorManager.getClient(ConnectorManager.getMAIN())) != null)
						break;
				}
			} 
			else if (tokenId.startsWith(ClientConfig.getSubFlowName())) {
				//以流水号开头判断备流程
				for (int time = 0; time < 5; time++) {
					if (logger.isDebugEnabled())
						logger.debug("get restore client for sub flow");
					if ((client = ConnectorManager.getClient(ConnectorManager.getSUB())) != null)
						break;
				}
			} 
			else {
				//正常情况下不会执行到此
				if (logger.isDebugEnabled())
					logger.debug("tokenId is not from main flow and not from sub flow, " +
							"restore local flow token. In normal, this condition can not happen");
				return ALLBROKEN;
			}
		} else {
			//主备流程检测结果不一致，直接使用本地流程进行交易
			if (ConnectorManager.getCurrentType() == ConnectorManager.getLOCAL()) {
				if (logger.isDebugEnabled())
					logger.debug("main and sub flow server's detect result does not equal, use local flow control");
				return ALLBROKEN;
			} 
			//主备流程存在时，查找可用的连接进行交易
			else {
				// Unlike the restore path, there is a single attempt here.
				client = ConnectorManager.getClient();
				if (logger.isDebugEnabled())
					logger.debug("get a client:" + client);
			}
		}
		
		if (client == null) {
			if (logger.isDebugEnabled())
				logger.debug("cant not get client from pool, use local flow control");
			return ALLBROKEN;
		}
		
		try {
			long time1 = System.currentTimeMillis();
			Properties rsp = (Properties)client.invokeBussinessService(properties);
			long time2 = System.currentTimeMillis();
			long time= time2-time1;
			if(logger.isDebugEnabled())
				logger.debug("doInvoke耗时"+time);
			// An empty Properties is treated the same as null.
			if (rsp != null && rsp.size() > 0) {
				if (logger.isDebugEnabled())
					logger.debug("tranction's token operation is finished successfully and result is not null, return result");
				return rsp;
			} else {
				if (logger.isDebugEnabled())
					logger.debug("tranction's token operation result is null, use local flow control");
				return ALLBROKEN;
			}
		} catch (Exception e) {
			// This also catches a ClassCastException when the response is not a Properties object.
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
			return ALLBROKEN;
		}
	}
	
	/**
	 * Sets the current type to MAIN, then copies all settings, then restarts, then runs init.
	 * Exceptions are logged and swallowed, so a failure partway through leaves earlier settings
	 * applied.
	 */
	public static void reInit() {
		try{
			ConnectorManager.setCurrentType(ConnectorManager.getMAIN());
			ITokenClientConfig config = TokenClientConfig.getConfig();
			ClientConfig.setCommandServerPort(config.getMainDataPort());
			ClientConfig.setServerIp(config.getMainDataIP());
			
			ClientConfig.setSubServerIp(config.getSubDataIP());
			ClientConfig.setSubCommandServerPort(config.getSubDataPort());
			
			ClientConfig.setSleepTime(config.getSleepTeme());
			ClientConfig.setIntervalTime(config.getIntervalTime());
			if (logger.isDebugEnabled())
				logger.debug("Interval Time is "+ClientConfig.getIntervalTime());
			ClientConfig.setFlowWaitTime(config.getFlowWaitTime());
			if (logger.isDebugEnabled())
				logger.debug("Flow Wait Time is "+ClientConfig.getFlowWaitTime());
			ClientConfig.setMainFlowName(config.getMainFlowName());
			if (logger.isDebugEnabled())
				logger.debug("Main Flow Name is "+ClientConfig.getMainFlowName());
			ClientConfig.setSubFlowName(config.getSubFlowName());
			if (logger.isDebugEnabled())
				logger.debug("Sub Flow Name is "+ClientConfig.getSubFlowName());
			ClientConfig.setLongConnectionPoolSize(config.getLongConncetionPoolSize());
			if (logger.isDebugEnabled())
				logger.debug("Long Connection Thread Pool Size is "+ClientConfig.getLongConnectionPoolSize());
			ClientConfig.setGetConnectionWaitTime(config.getConncetionWaitTime());
			if (logger.isDebugEnabled())
				logger.debug("Get Connection Wait Time is "+ClientConfig.getGetConnectionWaitTime());
			
			//使用重启操作按新配置更新连接
			if (mainRestart || subRestart)
				restart();
			
			String val = ESBConfig.getConfig().getProperty("esb.container.token");
            String useLocal = ESBConfig.getConfig().getProperty("use_local_token", "false");
            String esbmanagement = ESBConfig.getConfig().getProperty("esb.management");
        	// A missing or empty esb.management counts as "true".
        	if(esbmanagement==null||"".equals(esbmanagement))
        		esbmanagement = "true";
            //esbmanagement 要和val同时生效才为true
            if ("false".equals(val)||esbmanagement.equalsIgnoreCase("false"))
              return ;

			// If esb.container.token is missing it matches neither "false" above nor "true" here,
			// so nothing is started.
			if ("true".equals(val)&&"false".equals(useLocal)) {				
				init();
			} 
		}catch(Exception e){
			e.printStackTrace();
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
		}	
	}
}
