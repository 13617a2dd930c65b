/*
 * Static helpers that reload the client configuration and rebuild ConsumerClient's queue
 * connections. resetConfig reloads ClientConfig, either from a stream or from its default source,
 * and only prints failures. resetQueueResource then resets every registered service and the
 * default service one at a time. resetService swaps one service's addresses before resetting it,
 * and releaseQueueResource closes the client as a whole.
 */
package com.renribex.impls.esb.admin;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IServices;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 此类负责重新加载配置文件 ClientConfig ，及重置消息队列资源
 *
 */
public class ClientHandlerReset {
    private static MyLog log =  MyLogHelper.getFactory().getLog(ClientHandlerReset.class);
	/**
	 * 从输入流加载配置
	 */
	public static void resetConfig(InputStream in) {
		try {
			IClientConfig conf = ClientConfig.getInstance();
			ClientConfig co = (ClientConfig) conf;
			// A failed reload is printed and not rethrown, so the caller gets no sign that it
			// failed.
			co.reload(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 重新加载配置文件
	 */
	public static void resetConfig() {
		try {
			IClientConfig conf = ClientConfig.getInstance();
			ClientConfig co = (ClientConfig) conf;
			co.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置队列资源
	 *
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static void resetQueueResource() throws IOException, SAXException,
			ParserConfigurationException {
		IClientConfig conf = ClientConfig.getInstance();
		ClientConfig co = (ClientConfig) conf;
		IServices services = co.getServices();
		// Walks the copied map from getAllService and uses only its keys. A service whose copy
		// failed there is not reset, and a failure for one service is logged without stopping the
		// rest.
		Map allServices = services.getAllService();
		Set<Map.Entry<String, IServiceAddress>> entrySet = allServices.entrySet();
		for(Map.Entry entry:entrySet){
			String serviceName = (String)entry.getKey(); //  获取服务名：
			try {
				ConsumerClient.getInstance().reset(serviceName);
				if(log.isDebugEnabled()){
					log.debug("Reset resource of service " + serviceName + " finish.");//"重置服务资源  + 服务名+完成"
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Reset resource of service " + serviceName + " failed.");//重置服务资源  + 服务名+ 失败
			}
		}
		//清理默认服务链接
		try {
			// The configured default service is reset after the loop whether or not the loop
			// already reset it.
			ConsumerClient.getInstance().reset(co.getServiceName());
			if(log.isDebugEnabled()){
				log.debug("Reset resource of default service  finish.");//"重置默认服务资源完成"
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Reset resource of default service failed.");//重置默认服务资源失败
		}
	}

	public static void releaseQueueResource(){
		ConsumerClient.getInstance().close();
		if(log.isDebugEnabled()){
			log.debug("Release all queu resources finish.");//"清理所有队列资源 完成"
		}
	}

	public static void resetService(String serviceName,ArrayList<IAddress> inboxs, ArrayList<IAddress> outboxs) throws IOException, SAXException, ParserConfigurationException{
		IClientConfig conf = ClientConfig.getInstance();
		ClientConfig co = (ClientConfig) conf;
		IServices services = co.getServices();
		// The live registered address is changed, not a copy, so serviceName must already be
		// registered; the new lists are in place before reset runs.
		IServiceAddress address = services.getIServiceAddress(serviceName);
		address.setInAddress(inboxs);
		address.setOutAddress(outboxs);
		try {
			ConsumerClient.getInstance().reset(serviceName);
			if(log.isDebugEnabled()){
				log.debug("close resource of service ["+serviceName+"]  finish.");//"关闭服务资源  + 服务名+完成"
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Reset resource of default service failed.");//重置服务资源失败
		}
	}
}
