/*
 * Sends admin requests to "SystemAdminService" through a ConsumerClient, and starts a provider
 * listener that receives only messages whose MXSD_DISTINCT_TO matches a given location.
 * getInstance creates one instance on first use, and the private constructor configures the
 * client, turning any configuration failure into AdminException.
 */
package com.dc.esb.dualasyn.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.util.Properties;

public class AdminClientImpl implements IAdminClient {
	private ConsumerClient client = null;
	private static IAdminClient adminClient = null;
	private final static MyLog logger  =  MyLogHelper.getFactory().getLog(AdminClientImpl.class);
	
	public static IAdminClient getInstance() throws AdminException {
		if( adminClient == null){
			synchronized(AdminClientImpl.class)
			{
				// The second null check inside the lock stops two threads that both passed the
				// first check from each creating an instance.
				if( adminClient == null){
					adminClient = new AdminClientImpl();
				}
			}
		}
		return adminClient;
	}
	
	private AdminClientImpl() throws AdminException {
		client = ConsumerClient.getInstance();
		try{
			client.setConfig(ClientConfig.getInstance());
		}catch(Exception e){
			e.printStackTrace();
			logger.error("Init Level1 client failed!", e);
			// If configuration fails, adminClient stays null, so the next getInstance call tries
			// again.
			throw new AdminException("Init Level1 client failed!", e);
		}
	}

	/**
	 * 发送请求
	 * 
	 * @param msgPro
	 *            - 消息头
	 * @throws AdminException
	 * @return
	 */
	public byte[] send(Properties msgPro) throws AdminException {
		try{
			// The request body is null, so the call carries only the header properties, along with
			// the sleep time from ESBConfig.
			return client.send("SystemAdminService",null,ESBConfig.getConfig().getSleepTime(),msgPro);
		}catch(Exception e){
			e.printStackTrace();
			logger.error("send adminmessage with header " + msgPro + " failed!",e);
			throw new AdminException("send adminmessage with header " + msgPro + " failed!", e);
		}				
	}

	/**
	 * 启动消息监听器，监听消息并处理
	 * 
	 * @param handler
	 *            - 处理器
	 * @param location
	 *            - 消息目的地
	 * @throws AdminException
	 */
	public void startListener(IServiceHandler handler, String location)
			throws AdminException {
		// The location is inserted unchanged between single quotes; for example, "A1" gives
		// MXSD_DISTINCT_TO='A1'.
		String messageSelector = "MXSD_DISTINCT_TO='" + location + "'";
		try{
			client.startProviderListener(handler,ESBConfig.createThreadPool("pool-dualasyn-ProviderListener"),messageSelector);
		}catch(Exception e){
			// Unlike send, a failure here is only logged and never rethrown, so the caller gets no
			// exception.
			e.printStackTrace();
			logger.error("start level1 listener with selector " + messageSelector + " failed!",e);
		}
	}
}
