/*
 * Contract for one protocol mapping of a service. A mapping holds a service id, an SType, a
 * location, a version, a map type, a protocol id with its bound IProtocolBind, and a project id.
 */
package com.dc.esb.monitor.interfaces;

/**
 * 本接口代表一个单一的协议映射关系.
 * 绑定有两种类型,即请求和响应
 * @see IServiceProtocolMapping
 */
public interface IProtocolMapping {

	/**
	 * These BIND_TYPE values are separate strings from IProtocolBind's BIND_TYPE constants despite
	 * the shared prefix, so each must be referenced through its own interface.
	 */
	public final static String BIND_TYPE_SERVICE = "SERVICE";
	public final static String BIND_TYPE_CHANNEL = "CHANNEL";
	public final static String BIND_TYPE_LOCATION = "LOCATION";

	public final static String MAP_TYPE_REQUEST = "request";
	public final static String MAP_TYPE_RESPONSE = "response";

	
	public String getServiceId();
	public void setServiceId(String id);
	
	public String getSType();
	public void setSType(String sType);
	
	public String getLocation();
	public void setLocation(String location);
	
	public String getVersion();
	public void setVersion(String version);
	
	/**
	 * 获取绑定的映射类型
	 * @return
	 * @see MAP_TYPE_REQUEST
	 * @see MAP_TYPE_RESPONSE
	 */
	public String getMapType();
	/**
	 * 设置map类型
	 * @param mapType
	 * @see MAP_TYPE_REQUEST
	 * @see MAP_TYPE_RESPONSE
	 */
	public void setMapType(String mapType);
	
	
	/**
	 * The mapping exposes both a protocol id and an IProtocolBind, and the bind object carries its
	 * own id through getProtocolId.
	 */
	public String getProtocolId();
	public void setProtocolId(String id);
	
	public IProtocolBind getProtocol();
	public void setProtocol(IProtocolBind protocol);
	
	
	
	public String getProjectId();
	public void setProjectId(String projectId);
	
	
}
