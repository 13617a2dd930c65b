package com.dc.esb.container.core.protocol;

import com.dc.esb.rest.model.KeyValue;

import java.util.List;

/**
 * <P>
 * 通用协议配置接口
 * 
 * @see ProtocolConfig
 * 
 */
public interface ICommonProtocolConfig {

	/**
	 * 获取终端的通用常量的Key&Value
	 */
	public List<KeyValue> getCommonConfig();

	/**
	 * 设置通用协议常量,用以存储协议类型所特有又非协议私有的变量userName,passwd
	 */
	public void setCommonConfig(List<KeyValue> commonconfig);

	/**
	 * 获取请求配置
	 */
	public List<KeyValue> getReqConfig();

	/**
	 * 设置请求配置
	 */
	public void setReqConfig(List<KeyValue> reqConfig);
	
	/**
	 * 设置响应配置
	 */
	public void setRespConfig(List<KeyValue> reqConfig);

	/**
	 * 获取返回配置
	 */
	public List<KeyValue> getRespConfig();

}
