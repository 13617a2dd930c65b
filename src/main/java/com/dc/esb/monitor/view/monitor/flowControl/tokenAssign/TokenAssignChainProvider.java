/*
 * Static factories that each build a fresh InvocationChain for a token-assignment operation, so no
 * two callers share interceptor instances. The query chain holds only a DBInterceptor. The update,
 * delete and save chains are built identically, adding a DBInterceptor and then a
 * TokenUpdateInvoker, so they differ only in which factory the caller picks.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenAssign;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;
import com.dc.esb.monitor.view.monitor.chainimpl.TokenUpdateInvoker;

public class TokenAssignChainProvider {

	public static InvocationChain createTokenAssignQueryChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		return chain;
	}
	
	public static InvocationChain createTokenAssignUpdateChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		chain.addInterceptor(new TokenUpdateInvoker());
		return chain;
	}
	
	public static InvocationChain createTokenAssignDeleteChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		chain.addInterceptor(new TokenUpdateInvoker());
		return chain;
	}
	
	public static InvocationChain createTokenAssignSaveChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		chain.addInterceptor(new TokenUpdateInvoker());
		return chain;
	}
}
