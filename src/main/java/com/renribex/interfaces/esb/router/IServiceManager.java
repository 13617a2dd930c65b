package com.renribex.interfaces.esb.router;

import com.renribex.interfaces.esb.UnknowServiceException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Hands out service configurations one at a time for a service, so calls can walk through its
 * candidate addresses.
 */
public interface IServiceManager {


	/**
	 * 返回下一个的路由服务配置
	 *
	 */
	public IServiceConfig getNextServiceConf(String expter) throws UnknowServiceException, IOException, SAXException, ParserConfigurationException;


	/**
	 *  the suggest position  is the pointed to the config that
	 *  was messed,You can control the message priority by controlling the position
	 *
	 * @param expter
	 * @return
	 */
	public  int getLastPosition(String expter);
}
