/*
 * Holds the settings of one web-service endpoint as a serializable bean: JMS and JNDI connection
 * values, SOAP and WSDL options, per-operation maps and HTTP header properties. Most members are
 * plain accessors. setProviderUrl and setWsdlURI differ: they rewrite the host part of the given
 * URL through HostMappingManager before storing it. getStrPropHeader and setStrPropHeader convert
 * the propHeader map to and from a single string. The map and list getters hand out the stored
 * collections themselves, so a caller's changes show up in this object.
 */
package com.dc.esb.container.protocol.ws;

import com.dc.esb.container.hostmapping.HostMappingManager;
import com.dc.esb.container.protocol.ws.server.security.WebServiceSecurity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WSBaseConfig implements Serializable {
	
	/**
	 * Starts with the same value as WSConstants.DEFAULT_JNDI_CF, but as a separate literal, so
	 * changing one leaves the other as it was.
	 */
	private String jndiContextFactory = "weblogic.jndi.WLInitialContextFactory"; 
	private String providerUrl = null; 
	private String connectionFactory = null; 
	private String queueName = null;		

	private String pkgs = null;
	private String authentication = null;
	private String principal = null;
	private String credential = null;
	/**
	 * Starts at 1, the same value as WSConstants.DEFAULT_SESSIONCOUNT.
	 */
	private int sessioncount = 1;
	
	// 是否要根据所在机器来找jndi等资源，默认不需要
	private boolean locationDepend = false;
	// 是否要注册到UDDI上
	private boolean deployedUDDI;
	// 是否自动到低层协议预处理和组装，默认为false
	private boolean autoAssemble = false;
	// 是否将根节点设为空，默认为false
	private boolean removeRoot = false;
	// 服务提供方的类型名称:webserver或者jms
	private String serverType = null;
	// 地基协议名称
	private String groundProtocol = null;
	// 编码（只针对http处理，jaxws的编码在创建时已经指定了）
	private String encoding = WSConstants.DEFAULT_ENCODING;
	// http消息头
	private Map<String, String> propHeader = null;
	// 是否SOAP1.2,jaxws编写的webservice的默认就是SOAP1.2
	private boolean isSOAP12 = WSConstants.DEFAULT_ISSOAP12;
	
	// portType
	private String portType;
	// wsSecurity的路径
	private String wsSecurity;
	// wsdlUri 需要根据uddi上的查询
	private String wsdlURI;
	// wsdl的类型
	private String wsType;
	// wsdl的路径
	private String wsdlPath;
	//服务提供方需要调用的操作名
	private String operation;
	
	public String getWsType() {
		return wsType;
	}

	public void setWsType(String wsType) {
		this.wsType = wsType;
	}

	/**
	 * Stays null until setTnsURLs is called, unlike the maps and list below, which start empty.
	 */
	private Map<String, String> tnsURLs = null; // soap标签中的targetName和url
	private Map<String, String> requestServices = new HashMap<String, String>(); // Operation处理类映射<OperationName, ClassName>
	private Map<String, String> rootLocalNames = new HashMap<String, String>(); // <OperationName, rootLocalName>
	private List<String> serviceids = new ArrayList<String>();	// 外网格虚拟服务的ID集合
	private WebServiceSecurity securityImpl = null; // wss处理类
	
	/**
	 * Filled one entry at a time by addHeader, where a repeated name replaces the earlier value.
	 */
	private Map<String,String> headers = new HashMap<String,String>();//需要processor处理的head标记
	
	public String getJndiContextFactory() {
		return jndiContextFactory;
	}
	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}
	public String getProviderUrl() {
		return providerUrl;
	}
	public void setProviderUrl(String providerUrl) {
		StringBuffer buffer = new StringBuffer();
		String[] profixStrs = providerUrl.split("//");
		String prefix = profixStrs[0];
		buffer.append(prefix);
		buffer.append("//");
		String postfix = profixStrs[1];
		String[] postStrs = postfix.split(":");
		int slash = postStrs[0].indexOf('/');
		String sourceHost = slash < 0 ? postStrs[0] : postStrs[0].substring(0, slash);
		buffer.append(HostMappingManager.getInstance().mapping(sourceHost));
		buffer.append(postStrs[0].substring(sourceHost.length()));
		// The loop skips the first segment, already written above, and puts back the colon that
		// split removed before each later segment.
		int index = 0;
		for(String s : postStrs) {
			if(index != 0) {
				buffer.append(":");
				buffer.append(s);
			} else {
				index++;
			}
		}
		this.providerUrl = buffer.toString();
	}
	public String getConnectionFactory() {
		return connectionFactory;
	}
	public void setConnectionFactory(String connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public String getPkgs() {
		return pkgs;
	}
	public void setPkgs(String pkgs) {
		this.pkgs = pkgs;
	}
	public String getAuthentication() {
		return authentication;
	}
	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}
	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public String getCredential() {
		return credential;
	}
	public void setCredential(String credential) {
		this.credential = credential;
	}
	public int getSessioncount() {
		return sessioncount;
	}
	public void setSessioncount(int sessioncount) {
		this.sessioncount = sessioncount;
	}
	public boolean isSOAP12() {
		return isSOAP12;
	}
	public void setSOAP12(boolean isSOAP12) {
		this.isSOAP12 = isSOAP12;
	}
		
	public String getServerType() {
		return serverType;
	}
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	public String getGroundProtocol() {
		return groundProtocol;
	}
	public void setGroundProtocol(String groundProtocol) {
		this.groundProtocol = groundProtocol;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public Map<String, String> getPropHeader() {
		return propHeader;
	}
	public void setPropHeader(Map<String, String> propHeader) {
		this.propHeader = propHeader;
	}
	
	public String getPortType() {
		return portType;
	}
	public void setPortType(String portType) {
		this.portType = portType;
	}
	public String getWsSecurity() {
		return wsSecurity;
	}
	public void setWsSecurity(String wsSecurity) {
		this.wsSecurity = wsSecurity;
	}
	public String getWsdlURI() {
		return wsdlURI;
	}
	/**
	 * Applies the same host rewrite as setProviderUrl. An empty string skips the rewrite and
	 * leaves the previous wsdlURI in place rather than clearing it.
	 */
	public void setWsdlURI(String wsdlURI) {
		StringBuffer buffer = new StringBuffer();
		if(!"".equals(wsdlURI)) {
			String[] profixStrs = wsdlURI.split("//");
			String prefix = profixStrs[0];
			buffer.append(prefix);
			buffer.append("//");
			String postfix = profixStrs[1];
			String[] postStrs = postfix.split(":");
			int slash = postStrs[0].indexOf('/');
			String sourceHost = slash < 0 ? postStrs[0] : postStrs[0].substring(0, slash);
			buffer.append(HostMappingManager.getInstance().mapping(sourceHost));
			buffer.append(postStrs[0].substring(sourceHost.length()));
			int index = 0;
			for(String s : postStrs) {
				if(index != 0) {
					buffer.append(":");
					buffer.append(s);
				} else {
					index++;
				}
			}
			this.wsdlURI = buffer.toString();
		}
	}
	public Map<String, String> getTnsURLs() {
		return tnsURLs;
	}
	public void setTnsURLs(Map<String, String> tnsURLs) {
		this.tnsURLs = tnsURLs;
	}
	public Map<String, String> getRequestServices() {
		return requestServices;
	}
	public void setRequestServices(Map<String, String> requestServices) {
		this.requestServices = requestServices;
	}
	public Map<String, String> getRootLocalNames() {
		return rootLocalNames;
	}
	public void setRootLocalNames(Map<String, String> rootLocalNames) {
		this.rootLocalNames = rootLocalNames;
	}
	public List<String> getServiceids() {
		return serviceids;
	}
	public void setServiceids(List<String> serviceids) {
		this.serviceids = serviceids;
	}
	public String getWsdlPath() {
		return wsdlPath;
	}
	public void setWsdlPath(String wsdlPath) {
		this.wsdlPath = wsdlPath;
	}
	public WebServiceSecurity getSecurityImpl() {
		return securityImpl;
	}
	public void setSecurityImpl(WebServiceSecurity securityImpl) {
		this.securityImpl = securityImpl;
	}
	public boolean isLocationDepend() {
		return locationDepend;
	}
	public void setLocationDepend(boolean locationDepend) {
		this.locationDepend = locationDepend;
	}
	public boolean isDeployedUDDI() {
		return deployedUDDI;
	}
	public void setDeployedUDDI(boolean deployedUDDI) {
		this.deployedUDDI = deployedUDDI;
	}
	
	/**
	 * Joins the entries as key=value separated by ';' in the map's iteration order and drops the
	 * trailing ';', so {"SOAPAction":"x"} gives "SOAPAction=x". A null or empty map gives "".
	 */
	public String getStrPropHeader() {
		StringBuffer result = new StringBuffer();
		if (propHeader != null) {
			Iterator<String> itKey = propHeader.keySet().iterator();
			while(itKey.hasNext()) {
				String key = itKey.next();
				String value = propHeader.get(key);
				result.append(key + "=" + value + ";");
			}
		}
		if (result.length() > 0) {
			return result.substring(0, result.length() - 1);
		}
		return "";
	}	
	/**
	 * Parses the form that getStrPropHeader produces. Each ';'-separated piece must split on '='
	 * into exactly two parts, so "a", "a=" or "a=b=c" is dropped without notice. A null or blank
	 * string still replaces propHeader with a new empty map.
	 */
	public void setStrPropHeader(String propHeader) {
		HashMap<String, String> result = new HashMap<String, String>();
		if (propHeader != null && !propHeader.trim().equals("")) {
			String[] strMap = propHeader.split(";");
			for (String entry : strMap) {
				String[] arrEntry = entry.split("=");
				if (arrEntry.length == 2) {
					result.put(arrEntry[0], arrEntry[1]);
				}
			}
		}
		this.propHeader = result;
	}
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	public boolean isAutoAssemble() {
		return autoAssemble;
	}
	public void setAutoAssemble(boolean autoAssemble) {
		this.autoAssemble = autoAssemble;
	}
	
	public boolean isRemoveRoot() {
		return removeRoot;
	}
	public void setRemoveRoot(boolean removeRoot) {
		this.removeRoot = removeRoot;
	}
	public Map<String, String> getHeaders() {
		return headers;
	}
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	/**
	 * Throws NullPointerException if setHeaders was last given null, since headers is used without
	 * a check.
	 */
	public void addHeader(String name,String value){
		headers.put(name, value);
	}
	
}
