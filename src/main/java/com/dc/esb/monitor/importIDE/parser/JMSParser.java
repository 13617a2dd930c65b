/*
 * Fills the request and response queue settings of a JMSProtocolConfig. The response reads mostly
 * "rs"-prefixed copies of the request property names. isLocal, pkgs, authentication, principal and
 * credential use the same names on both sides, so the two sections get the same values for them. A
 * service connector also takes isLocal on both sides and readTimeout on the response. The common
 * step sets nothing.
 */
package com.dc.esb.monitor.importIDE.parser;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.monitor.importIDE.ParserUtil;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class JMSParser extends BaseParser {
	@Override
	public void parse(ProtocolConfig config, Element ele) throws Exception {
		JMSProtocolConfig protocol = (JMSProtocolConfig) config;
		parseCommon(protocol, ele);
		parseRequest(protocol, ele);
		parseResponse(protocol, ele);

	}

	private void parseCommon(JMSProtocolConfig config, Element ele) throws Exception {

	}

	/* 请求配置 */
	private void parseRequest(JMSProtocolConfig config, Element ele) throws Exception {
		String jndiContextFactory = ParserUtil.getChildPropertyValue(ele, "jndiContextFactory"); // JNDI初始工厂
		config.getReqConfig().setJndiContextFactory(jndiContextFactory);
		String providerUrl = ParserUtil.getChildPropertyValue(ele, "providerUrl"); // 初始工厂URL
		config.getReqConfig().setProviderUrl(providerUrl);
		String connectionFactory = ParserUtil.getChildPropertyValue(ele, "connectionFactory"); // 连接工厂
		config.getReqConfig().setConnectionFactory(connectionFactory);
		String queueName = ParserUtil.getChildPropertyValue(ele, "queueName"); // QUEUE名
		config.getReqConfig().setQueueName(queueName);
		// sessionCount must be an integer, otherwise NumberFormatException ends the whole parse.
		int sessioncount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "sessionCount")); // session个数
		config.getReqConfig().setSessioncount(sessioncount);

		String propHeader = ParserUtil.getChildPropertyValue(ele, "propHeader"); // 属性头
		// A header in the form "k1=v1;k2=v2" becomes a map. Each entry is split at its first '=',
		// so "a=1;b=x=y" gives a → "1" and b → "x=y". A repeated key keeps its last value. A
		// trailing ';' is ignored because split drops trailing empty strings. Each entry needs an
		// '=' because pair[1] is always read.
		if(propHeader!=null && !"".equals(propHeader)){
			Map<String,String> map = new HashMap<String,String>();
			String[] setEntry = propHeader.split(";");
			for(String entry:setEntry){
				String[] pair = entry.split("=", 2);
				map.put(pair[0], pair[1]);
			}
			config.getReqConfig().setPropHeader(map);	
		}
		
		// The local-dependency flag is read only for JMSServiceConnector. Other JMS protocols
		// leave the request value unset.
		if ("JMSServiceConnector".equalsIgnoreCase(config.getProtocolName())) {
			boolean isLocal = Boolean.parseBoolean(ParserUtil.getChildPropertyValue(ele, "isLocal")); // 本地依赖
			config.getReqConfig().setLocationDepend(isLocal);
		}
		String pkgs = ParserUtil.getChildPropertyValue(ele, "pkgs"); // 设置程序包
		config.getReqConfig().setPkgs(pkgs);
		String authentication = ParserUtil.getChildPropertyValue(ele, "authentication"); // 设置安全验证模式
		config.getReqConfig().setAuthentication(authentication);
		String principal = ParserUtil.getChildPropertyValue(ele, "principal"); // 安全认证，确定用户
		config.getReqConfig().setPrincipal(principal);
		String credential = ParserUtil.getChildPropertyValue(ele, "credential"); // 设置安全验证的证书
		config.getReqConfig().setCredential(credential);

	}

	/* 响应配置 */
	private void parseResponse(JMSProtocolConfig config, Element ele) throws Exception {
		// The response section reads the "rs"-prefixed counterparts of the request properties into
		// getRespConfig.
		String jndiContextFactory = ParserUtil.getChildPropertyValue(ele, "rsjndiContextFactory"); // JNDI初始工厂
		config.getRespConfig().setJndiContextFactory(jndiContextFactory);
		String providerUrl = ParserUtil.getChildPropertyValue(ele, "rsproviderUrl"); // 初始工厂URL
		config.getRespConfig().setProviderUrl(providerUrl);
		String connectionFactory = ParserUtil.getChildPropertyValue(ele, "rsconnectionFactory"); // 连接工厂
		config.getRespConfig().setConnectionFactory(connectionFactory);
		String queueName = ParserUtil.getChildPropertyValue(ele, "rsqueueName"); // QUEUE名
		config.getRespConfig().setQueueName(queueName);
		int sessioncount = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "rssessionCount")); // session个数
		config.getRespConfig().setSessioncount(sessioncount);
		String propHeader = ParserUtil.getChildPropertyValue(ele, "rspropHeader"); // 响应属性头
		// The header is parsed the same way as the request header, from "rspropHeader".
		if(propHeader!=null && !"".equals(propHeader)){
			Map<String,String> map = new HashMap<String,String>();
			String[] setEntry = propHeader.split(";");
			for(String entry:setEntry){
				String[] pair = entry.split("=", 2);
				map.put(pair[0], pair[1]);
			}
			config.getRespConfig().setPropHeader(map);	
		}
			
		if ("JMSServiceConnector".equalsIgnoreCase(config.getProtocolName())) {
			boolean isLocal = Boolean.parseBoolean(ParserUtil.getChildPropertyValue(ele, "isLocal")); // 本地依赖
			config.getRespConfig().setLocationDepend(isLocal);
			// A service connector's response also needs readTimeout as an integer. A non-numeric
			// value throws NumberFormatException.
			int readTimeout = Integer.parseInt(ParserUtil.getChildPropertyValue(ele, "readTimeout")); // 读取消息超时时间
			config.getRespConfig().setReadTimeout(readTimeout);
		}
		// These four values come from the same unprefixed names the request used.
		String pkgs = ParserUtil.getChildPropertyValue(ele, "pkgs"); // 设置程序包
		config.getRespConfig().setPkgs(pkgs);
		String authentication = ParserUtil.getChildPropertyValue(ele, "authentication"); // 设置安全验证模式
		config.getRespConfig().setAuthentication(authentication);
		String principal = ParserUtil.getChildPropertyValue(ele, "principal"); // 安全认证，确定用户
		config.getRespConfig().setPrincipal(principal);
		String credential = ParserUtil.getChildPropertyValue(ele, "credential"); // 设置安全验证的证书
		config.getRespConfig().setCredential(credential);
	}

}
