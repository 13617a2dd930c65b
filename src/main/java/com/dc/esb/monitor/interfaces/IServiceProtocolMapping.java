/*
 * Groups the protocol mappings used by one service. It holds separate request and response
 * IProtocolMapping slots, a list of mappings that grows through addMapping or is replaced through
 * setMappings, a bind type and a flow id.
 */
package com.dc.esb.monitor.interfaces;

import java.util.List;

/**
 * 此接口指定了一个服务可以使用的协议绑定信息
 */
public interface IServiceProtocolMapping {
	
	/**
	 * 取得服务ID
	 * @return
	 */
	public String getServiceId();
	public void setServiceId(String id);
	
	/**
	 * 取得服务类型
	 * @return
	 */
	public String getBindType();
	public void setBindType(String type);
	
	/**
	 * 请求消息的协议映射关系
	 * @return
	 */
	public IProtocolMapping getRequestMapping();
	public void setRequestMapping(IProtocolMapping mappping);
	
	/**
	 * 响应消息的映射关系
	 * @return
	 */
	public IProtocolMapping getResponseMapping();
	public void setResponseMapping(IProtocolMapping mapping);
	
	/**
	 * 代理服务的绑定信息
	 * @return
	 */
	public List<IProtocolMapping> getMappings();
	public void setMappings(List<IProtocolMapping> mappings);
	public void addMapping(IProtocolMapping mapping);
	
	
	public String getFlowId();
	
	public void setFlowId(String flowId);
	
}
