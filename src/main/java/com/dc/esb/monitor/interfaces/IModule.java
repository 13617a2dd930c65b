/*
 * Shares two resource bundles, one for messages and one for system text, fetched once from
 * BundlesFactory when the interface is initialised. It also defines a common location name
 * constant.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.monitor.impls.util.BundlesFactory;
import com.dc.esb.monitor.impls.util.VarResourceBundle;

/**
 * 所有模块需要实现的接口,用于定义一些模块通用的数据
 * 如 常量定义 等信息. 
 */
public interface IModule {
	
	public final static VarResourceBundle msgBundle = BundlesFactory.getInstance().getMsgBundle();
	
	public final static VarResourceBundle sysBundle = BundlesFactory.getInstance().getSysBundle();
	
	public final static String COMMON_LOACTION = "ESB_PUBLIC_SVC";
}
