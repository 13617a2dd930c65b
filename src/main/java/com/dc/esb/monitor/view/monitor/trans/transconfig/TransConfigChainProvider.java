/*
 * Static factories that build invocation chains for flow configuration, each call returning a new
 * chain with new interceptor instances. Every chain gets a DBInterceptor first, which opens and
 * closes the session. The update, delete and save chains then add a TransUpdateInvoker, while the
 * query chain holds only the interceptor.
 */
package com.dc.esb.monitor.view.monitor.trans.transconfig;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;
import com.dc.esb.monitor.view.monitor.chainimpl.TransUpdateInvoker;

public class TransConfigChainProvider {

	public static InvocationChain createTokenAssignQueryChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();

		// 拦截器负责打开关闭session
		chain.addInterceptor(new DBInterceptor());

		return chain;
	}

	public static InvocationChain createTokenAssignUpdateChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();

		// 拦截器负责打开关闭session
		chain.addInterceptor(new DBInterceptor());

		// 负责更新
		chain.addInterceptor(new TransUpdateInvoker());

		return chain;
	}

	/**
	 * Built exactly like the update and save chains.
	 */
	public static InvocationChain createTokenAssignDeleteChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();

		// 拦截器负责打开关闭session
		chain.addInterceptor(new DBInterceptor());

		// 负责删除
		chain.addInterceptor(new TransUpdateInvoker());

		return chain;
	}

	public static InvocationChain createTokenAssignSaveChain() {
		InvocationChain chain = new DefaultInvocationChainImpl();

		// 拦截器负责打开关闭session
		chain.addInterceptor(new DBInterceptor());

		// 负责保存
		chain.addInterceptor(new TransUpdateInvoker());

		return chain;
	}
}
