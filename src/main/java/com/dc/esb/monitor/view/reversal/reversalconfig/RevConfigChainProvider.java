/*
 * Static factories for reversal configuration query, update, delete and save. Each builds a new
 * DefaultInvocationChainImpl holding one fresh DBInterceptor. The four chains are built the same
 * way and differ only in which method the caller picks.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;

/**
 * 冲正配置执行链
 * 
 */
public class RevConfigChainProvider {
	/**
	 * Each call returns a new chain and interceptor, so chains are not shared between calls.
	 */
	public static InvocationChain createReversalConfigQueryChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();
		DBInterceptor dbc = new DBInterceptor();
		chain.addInterceptor(dbc);
		return chain;
	}

	public static InvocationChain createReversalConfigUpdateChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();
		DBInterceptor dbc = new DBInterceptor();
		chain.addInterceptor(dbc);
		return chain;
	}

	public static InvocationChain createReversalConfigDeleteChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();
		DBInterceptor dbc = new DBInterceptor();
		chain.addInterceptor(dbc);
		return chain;
	}

	public static InvocationChain createReversalConfigSaveChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();
		DBInterceptor dbc = new DBInterceptor();
		chain.addInterceptor(dbc);
		return chain;
	}
}
