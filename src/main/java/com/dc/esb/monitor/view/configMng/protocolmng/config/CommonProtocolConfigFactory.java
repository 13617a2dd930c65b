/*
 * Builds configs for user-defined protocol types from the BindingDefine that ProtocolManager holds
 * under the same type name. Always uses one generic page.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.pm.config.CommonProtocolConfig;

/**
 * 自定义协议配置工厂类。
 */
public class CommonProtocolConfigFactory implements ProtocolConfigFactory {
	public static final String PAGE_COMMON_PROTOCOL = "OtherCommon.xhtml";

	/**
	 * 创建自定义协议配置对象。
	 * @param type 
	 * @return
	 */
	public ProtocolConfig createProtocolConfig(String type) {
		CommonProtocolConfig temp = new CommonProtocolConfig();
		temp.setProtocolName(type);
		ProtocolManager manager = ProtocolManager.getInstance();
		// The type must name a definition known to the manager, because define is dereferenced at
		// once. Its vmpath is parsed into the other configuration.
		BindingDefine define = manager.getBindDefine(type);
		temp.setOtherConfigration(manager.parseBindDefine(define.getVmpath()));
		// Server side only when containerType is exactly 1; a value of 3, which has both location
		// bits set, gives client side.
		if (1 == define.getContainerType()) {
			temp.setServerSide(true);
		} else {
			temp.setServerSide(false);
		}
		return temp;
	}

	/**
	 * 生成jsf页面。
	 * @param type
	 * @param mode
	 * @return
	 */
	public String createProtocolPage(String type, int mode) {
		return PAGE_COMMON_PROTOCOL;
	}
}
