package com.dc.esb.container.core.protocol;

/**
 * <P>
 * 本地协议特有配置实体接口
 * 
 */
public interface AdvancedProtocolConfig {

	/**
	 * 获参数
	 * 
	 */
	public String getAdvancedParam(String advancedParamName);

}
