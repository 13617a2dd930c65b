/*
 * Builds the invocation chains that read and update service version rows; each call returns a new
 * chain holding one DBInterceptor, and the query and save chains are built the same way.
 */
package com.dc.esb.monitor.view.serviceversion.versionconfig;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;

/**
 * <p>服务版本配置的动作链</p>
 */
public class VersionConfigChainProvider 
{

	/**
	 * 创建版本配置的QueryChain
	 */
	public static InvocationChain createVersionConfigQueryChain()
	{
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		
		return chain;
	}
	
	/**
	 * 创建版本配置的SaveChain
	 */
	public static InvocationChain createVersionConfigSaveChain()
	{
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		
		return chain;
	}

}
