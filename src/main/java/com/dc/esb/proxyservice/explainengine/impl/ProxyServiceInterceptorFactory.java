/*
 * Singleton that creates the proxy-service error interceptor on first use. The class name comes
 * from "esb.proxyservice.error.interceptor", with a default class, and is loaded through this
 * class's loader and built by its no-argument constructor.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.frame.IProxyServiceInterceptor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

public class ProxyServiceInterceptorFactory {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ProxyServiceInterceptorFactory.class);

	private static ProxyServiceInterceptorFactory proxyserviceinterceptor = new ProxyServiceInterceptorFactory();

	private IProxyServiceInterceptor interceptor = null;

	public static ProxyServiceInterceptorFactory getInstance() {
		return proxyserviceinterceptor;
	}

	private ProxyServiceInterceptorFactory() {

	}

	/**
	 * If loading or instantiation fails, the failure is logged and null is returned. The field
	 * stays null, so the next call tries again.
	 */
	public IProxyServiceInterceptor getProxyServiceErrorInterceptor() {
		if (interceptor == null) {
			String classname = ESBConfig
					.getConfig()
					.getProperty(
							"esb.proxyservice.error.interceptor",
							"com.dc.esb.container.adaptor.frame.DefaultProxyServiceErrorInterceptor");
			ClassLoader cl = ProxyServiceInterceptorFactory.class.getClassLoader();
			try {
				Class clz = cl.loadClass(classname);
				interceptor = (IProxyServiceInterceptor) clz.newInstance();
			} catch (Exception e) {
				log.error("Initialize interceptor " + classname + " failed! ");
			}
		}
		return interceptor;

	}
}
