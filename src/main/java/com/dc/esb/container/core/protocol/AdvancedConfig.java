/*
 * Base for protocol configs that keep extra string parameters in one Properties object.
 * getAdvanced returns that same object, so changes made through it show in getAdvancedParam.
 */
package com.dc.esb.container.core.protocol;

import java.util.Properties;

public abstract class AdvancedConfig implements AdvancedProtocolConfig{
	private Properties advancedParams = new Properties();

	/**
	 * 获取参数名称获得参数值
	 * 
	 */
	@Override
	public String getAdvancedParam(String advancedParamName) {
		return advancedParams.getProperty(advancedParamName);
	}

	/**
	 * 添加参数
	 */
	public void addAdvancedParam(String advancedParamName,
			String advancedParamValue) {
		// A repeated name overwrites the earlier value, and Properties throws NullPointerException
		// on a null name or value.
		advancedParams.setProperty(advancedParamName, advancedParamValue);
	}
	public Properties getAdvanced() {
		return advancedParams;
	}
}
