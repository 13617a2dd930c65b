/*
 * Contract for the routing registry. It reports router and proxy addresses, resolves a service
 * name to its route entries, and reloads configuration either from its own source or from two
 * caller-supplied streams. It also exposes the service map and keeps a list of message listeners.
 */
package com.renribex.interfaces.esb.router;

import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.communication.IMessageListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 服务管理器接口
 * 
 * 功能描述：服务管理器接口，提供服务的注册，查找，查询路由器地址，清除，创建等功能
 * 
 */
public interface IRouterManager {
	public final static String ROUTER_PROXY = "proxy";

	public IAddress[] getRouterAddress() throws IOException;

	/**
	 * 返回路由器的入口Proxy地址
	 * 
	 * @return Proxy地址
	 */
	public IAddress getProxy();

	/**
	 * Returns a raw Vector whose element type this contract does not fix; UnknowServiceException
	 * is declared for names it cannot resolve.
	 */
	public Vector nameToService(String serviceName)
    throws UnknowServiceException;
	
	/**
	 * 刷新服务配置
	 *
	 */
	public void reload()  throws IOException, SAXException, ParserConfigurationException;
	
	/**
	 * Same refresh as reload(), but the router and service configuration are read from the two
	 * given streams.
	 */
	public void reload(InputStream routerConfig, InputStream serviceConfig)  
						throws IOException, SAXException, ParserConfigurationException;

	/**
	 * 得到可服务列表，是个Map的实例
	 *
	 */
	public Map getServices();
	
	public void addListener (IMessageListener listener);
	
	public Vector getListeners();
	
	/**
	 * 返回物理地址
	 * @param name 逻辑地址名
	 * @param type 是否需要返回Proxy地址
	 * @return 返回的物理地址，如果没有，则返回null
	 */
	public IAddress getPhysicalAddress(String name,String type);
}
