/*
 * Holds one set of JMS connection settings: the JNDI environment values, the names to look up for
 * the connection factory and destination, session count, read timeout, selector and a map of
 * message properties. getJMSProperties merges the non-null JNDI values and then the property map
 * into one Properties object, so callers set the fields first and build the environment
 * afterwards. The property map can be set directly or parsed from a "k=v;k=v" string with
 * setStrPropHeader, and getStrPropHeader writes it back in the same form. The initial factory
 * class, session count, read timeout and location flag equal the matching DEFAULT_ values in
 * JMSConstants.
 */
package com.dc.esb.container.protocol.jms;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

/**
 * JMS协议配置实体类<br>
 * 基本变量：jndiContextFactory、providerUrl、connectionFactory、queueName、pkgs、authentication，
 * 以及principal、credential、propHeader。
 */
public class JMSBaseConfig implements Serializable{
	
	/**
	 * Context.INITIAL_CONTEXT_FACTORY
	 */
	private String jndiContextFactory = "weblogic.jndi.WLInitialContextFactory";

	/**
	 * Context.PROVIDER_URL
	 */
	private String providerUrl = null;
	
	/**
	 * ConnectionFactory在JNDI中的名称
	 */
	private String connectionFactory = null;
	
	/**
	 * Queue或Topic在JNDI中的名称
	 */
	private String queueName = null;
	
	/**
	 * Context.URL_PKG_PREFIXES
	 */
	private String pkgs = null;
	
	/**
	 * Context.SECURITY_AUTHENTICATION
	 */
	private String authentication = null;
	
	/**
	 * Context.SECURITY_PRINCIPAL
	 */
	private String principal = null;
	
	/**
	 * Context.SECURITY_CREDENTIALS
	 */
	private String credential = null;
	
	/**
	 * 得到回应的超时，默认0
	 */
	private long readTimeout = 0;
	
	/**
	 * Connection中session的数量。默认1个
	 */
	private int sessioncount = 1;
	
	/**
	 * Message的Properties，key不能以JMS为前缀
	 */
	private Map<String,String> propHeader = null;
			
	/**
	 * Defaults to true, matching JMSConstants.DEFAULT_LOC_DEPEND.
	 */
	private boolean locationDepend = true;
	/**
	 * Message的消息选择器
	 * 
	 */
	private String selector;
	
	/**
	 * Returns a read-only view, or null while no map has been set; because it is a view and not a
	 * copy, later changes to the stored map still show through it, and any write through it throws
	 * UnsupportedOperationException.
	 */
	public synchronized Map<String, String> getPropHeader() {
		return propHeader==null?null:Collections.unmodifiableMap(propHeader);
	}
	
	/**
	 * 获取Context.SECURITY_AUTHENTICATION
	 * @return Context.SECURITY_AUTHENTICATION
	 */
	public String getAuthentication() {
		return authentication;
	}
	
	/**
	 * 获得connectionFactory
	 * @return connectionFactory
	 */
	public String getConnectionFactory() {
		return connectionFactory;
	}
	
	
	/**
	 * 获得JMS的环境初始化的参数
	 * @return the jndiContextFactory
	 */
	public String getJndiContextFactory() {
		return jndiContextFactory;
	}
	/**
	 * 获得Context.URL_PKG_PREFIXES
	 * @return Context.URL_PKG_PREFIXES
	 */
	public String getPkgs() {
		return pkgs;
	}
	
	/**
	 * 获得 Context.SECURITY_PRINCIPAL
	 * @return Context.SECURITY_PRINCIPAL
	 */
	public String getPrincipal() {
		return principal;
	}

	/**
	 * 获得Context.PROVIDER_URL环境变量
	 * @return Context.PROVIDER_URL环境变量
	 */
	public String getProviderUrl() {
		return providerUrl;
	}

	/**
	 * 获得Queue 或Topic在JNDI中的名称
	 * @return Queue 或Topic在JNDI中的名称
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * @return Context.SECURITY_CREDENTIALS
	 */
	public String getCredential() {
		return credential;
	}
	
	/**
	 * Get session count
	 * @return sessioncount 默认为1
	 */
	public int getSessioncount() {
		return sessioncount;
	}
	
	/**
	 * 获得location依赖
	 * @return
	 */
	public boolean getLocationDepend(){
		return locationDepend;
	}
	
	/**
	 * 获得读超时
	 * @return
	 */
	public long getReadTimeout(){
		return readTimeout;
	}
	
//##########################以下为各内部成员的set方法##################################################################	
	/**
	 * 设置Context.SECURITY_AUTHENTICATION
	 * @param authentication Context.SECURITY_AUTHENTICATION
	 */
	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}
	
	/**
	 * 设置connectionFactory
	 * @param connectionFactory
	 */
	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	/**
	 * JMS的环境初始化的参数
	 * @param jndiContextFactory
	 */
	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}
	/**
	 * 设置Context.URL_PKG_PREFIXES
	 * @param pkgs Context.URL_PKG_PREFIXES
	 */
	public void setPkgs(String pkgs) {
		this.pkgs = pkgs;
	}
	
	/**
	 * 设置Context.SECURITY_PRINCIPAL
	 * @param principal Context.SECURITY_PRINCIPAL
	 */
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	/**
	 * 提供jms的服务器的url地址
	 * @param providerUrl 环境http://aa:1000等变量
	 */
	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}
	/**
	 * 队列名字
	 * @param queueName 队列名字
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	
	/**
	 * 设置Context.SECURITY_CREDENTIALS环境。
	 * @param credential Context.SECURITY_CREDENTIALS
	 */
	public void setCredential(String credential) {
		this.credential = credential;
	}
	
	/**
	 * Set session count
	 * @param sessioncount 
	 */
	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}
	
	/**
	 * set message的Property<br>
	 * Property的key不能以JMS开头。
	 * @param propHeader
	 */
	public void setPropHeader(Map<String, String> propHeader) {
		// Keeps the caller's map itself rather than a copy, so the caller's later edits reach
		// getPropHeader and getJMSProperties; JMSDataHandler.setMessageProperties skips any key
		// starting with JMS.
		this.propHeader = propHeader;
	}

	public void setLocationDepend(boolean locationDepend){
		this.locationDepend = locationDepend;
	}
	
	/**
	 * 设置读超时
	 * @param timeout
	 */
	public void setReadTimeout(long timeout){
		this.readTimeout = timeout;
	}
	
	/**
	 * 从propHeader的Map中变换成String,其中的key-value用=连接;多个key-value之间以;分割
	 * <br>如：P1=V1;P2=V2;P3=V3
	 * @return "p=v;p=v" or "" empty
	 */
	public String getStrPropHeader(){
		// Each entry is appended as key=value followed by a separator, and the substring below
		// drops the last one: for {P1=V1, P2=V2} the buffer holds "P1=V1;P2=V2;" and the result is
		// "P1=V1;P2=V2". Order follows the map's iteration order, and a null value is written as
		// the text null.
		StringBuffer result = new StringBuffer();
		if(propHeader != null){
			Iterator<String> itKey = propHeader.keySet().iterator();
			while(itKey.hasNext()){
				String key = itKey.next();
				String value = propHeader.get(key);
				result.append(key+"="+ value+";");
			}
		}		
		// An empty buffer comes from either no map or an empty map, and both return "" rather than
		// null.
		if(result.length()>0)
			return result.substring(0, result.length()-1);
		return "";
	}
	
	
	/**
	 * 从String变换成propHeader的Map,其中的key-value用=连接;多个key-value之间以;分割
	 * 原理是相反的过程。<br>
	 * 不是"P=V"形式的项被忽略。
	 * @param propHeader "p1=v1;p2=v2"  
	 */
	public void setStrPropHeader(String propHeader){
		// A fresh map replaces the old one on every call, so a null or blank string leaves an
		// empty map rather than null.
		HashMap<String,String> result = new HashMap<String,String>();
		if(propHeader != null && !propHeader.trim().equals("")){
			String [] strMap = propHeader.split(";");
			for (String entry : strMap) {
				// Only pieces that split into exactly two parts are kept, so "a=1;b;c=2=3" keeps
				// only a=1. "k=" is also dropped because split removes the trailing empty part,
				// while "=v" is kept with an empty key.
				String [] arrEntry = entry.split("=");
				if(arrEntry.length == 2){
					result.put(arrEntry[0], arrEntry[1]);
				}				
			}
		}
		this.propHeader = result;
	}
	
	/**
	 * 组装JNDI环境参数及propHeader
	 * @return
	 */
	public Properties getJMSProperties(){
		// Each JNDI entry is set only when its field is non-null, so unset values are simply
		// absent from the result; jndiContextFactory starts non-null, so the factory entry is
		// present unless it was set to null.
		Properties props = new Properties();
		if(providerUrl!=null)
			props.setProperty(Context.PROVIDER_URL ,getProviderUrl());		
		if(jndiContextFactory!=null)
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, getJndiContextFactory());		
		if(pkgs != null)
			props.setProperty(Context.URL_PKG_PREFIXES, getPkgs());
		if(authentication != null)
			props.setProperty(Context.SECURITY_AUTHENTICATION, getAuthentication());
		if(principal != null)
			props.setProperty(Context.SECURITY_PRINCIPAL, getPrincipal());
		if(credential != null)
			props.setProperty(Context.SECURITY_CREDENTIALS, getCredential());
		// Message properties are added after the JNDI entries into the same Properties, so a
		// header whose key equals a JNDI key such as java.naming.provider.url replaces that entry.
		Map<String,String> map = getPropHeader();
		if(map != null){
			for(String key:map.keySet()){
				props.setProperty(key, map.get(key));
			}
		}			
		return props;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}


}
