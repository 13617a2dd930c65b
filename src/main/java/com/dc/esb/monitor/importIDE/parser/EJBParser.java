/*
 * Fills the EJB-specific part of a protocol config: JNDI factory, provider address, remote
 * interface, method name and login credentials, all in the common section. The request and
 * response steps are called for the same structure as the other parsers, but they set nothing
 * because EJB has no request or response settings of its own.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.ejb.EJBProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import org.dom4j.Element;

public class EJBParser extends BaseParser{

	@Override
	public void parse(ProtocolConfig config, Element ele) throws Exception {
		// Throws ClassCastException if ParserManager made a different config class for this
		// protocolName.
		EJBProtocolConfig protocol = (EJBProtocolConfig) config;
		parseCommon(protocol, ele);
		parseRequest(protocol, ele);
		parseResponse(protocol, ele);
	}
	/**
	 * Each value is stored in the common config as the lookup returns it, with no default or
	 * check. The XML names differ from the setter names: "address" feeds setUri and "interface"
	 * feeds setRemoteInterface.
	 */
	private void parseCommon(EJBProtocolConfig config, Element ele) throws Exception {
		String jndiContextFactory = ParserUtil.getChildPropertyValue(ele, "JNDI"); //JNDI初始工厂
		config.getCommonConfig().setJNDI(jndiContextFactory);
		String providerUrl = ParserUtil.getChildPropertyValue(ele, "address"); //初始工厂URL
		config.getCommonConfig().setUri(providerUrl);
		String inter = ParserUtil.getChildPropertyValue(ele, "interface"); //接口
		config.getCommonConfig().setRemoteInterface(inter);
		String method = ParserUtil.getChildPropertyValue(ele, "method"); //方法
		config.getCommonConfig().setMethodName(method);
		String username = ParserUtil.getChildPropertyValue(ele, "username"); //用户名
		config.getCommonConfig().setUsername(username);
		String password = ParserUtil.getChildPropertyValue(ele, "password"); //密码
		config.getCommonConfig().setPassword(password);	
	}
	
	/* 请求配置 */
	private void parseRequest(EJBProtocolConfig config, Element ele) throws Exception {
		// EJB没有协议特性的请求配置
	}
	/* 响应配置 */
	private void parseResponse(EJBProtocolConfig config, Element ele) throws Exception {
		// EJB没有协议特性的响应配置
	}
}
