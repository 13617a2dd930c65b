/*
 * Builds a fresh invocation chain on each call, holding a single DBInterceptor, so callers never
 * share a chain.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;

public class ManualRevChainProvider {

	public static InvocationChain createQueryChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		return chain;
	}
}
