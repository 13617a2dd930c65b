/*
 * Builds interceptor chains for log configuration operations: query and delete chains hold only a
 * DBInterceptor, while update and save chains add a LogConfigUpdateInvoker after the
 * DBInterceptor. Each call returns a new chain, and interceptors are added in the order shown.
 */
package com.dc.esb.monitor.view.monitor.log.logConfig;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;
import com.dc.esb.monitor.view.monitor.chainimpl.LogConfigUpdateInvoker;

public class LogConfigChainProvider
{
	public static InvocationChain createTokenAssignQueryChain()
    {
        InvocationChain chain = new DefaultInvocationChainImpl();
        chain.addInterceptor(new DBInterceptor());
        return chain;
    }

	public static InvocationChain createTokenAssignUpdateChain()
	{
	    InvocationChain chain = new DefaultInvocationChainImpl();
	    chain.addInterceptor(new DBInterceptor());
	    chain.addInterceptor(new LogConfigUpdateInvoker());
	    return chain;
	}

    public static InvocationChain createTokenAssignDeleteChain()
    {
        InvocationChain chain = new DefaultInvocationChainImpl();
        chain.addInterceptor(new DBInterceptor());
        return chain;
    }

	public static InvocationChain createTokenAssignSaveChain()
	{
	    InvocationChain chain = new DefaultInvocationChainImpl();
	    chain.addInterceptor(new DBInterceptor());
	    chain.addInterceptor(new LogConfigUpdateInvoker());
	    return chain;
	}
}
