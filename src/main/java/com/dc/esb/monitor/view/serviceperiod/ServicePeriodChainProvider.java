/*
 * Static factories that each return a new DefaultInvocationChainImpl for one fault-maintenance
 * action. Query and update chains hold only a DBInterceptor. Delete and save chains add a
 * FaultUpdateInvoker after it, so the database interceptor is always added first. Every call
 * builds a fresh chain, so callers never share interceptor instances.
 */
package com.dc.esb.monitor.view.serviceperiod;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;
import com.dc.esb.monitor.view.monitor.chainimpl.FaultUpdateInvoker;

public class ServicePeriodChainProvider {
	 
	public static InvocationChain createFaultMaintenanceQueryChain(){
		InvocationChain chain = new DefaultInvocationChainImpl(); 
		chain.addInterceptor(new DBInterceptor());
		return chain;
	}
	
	public static InvocationChain createFaultMaintenanceUpdateChain(){
		InvocationChain chain = new DefaultInvocationChainImpl(); 
		chain.addInterceptor(new DBInterceptor());
		return chain;
	}
	
	/**
	 * Built the same way as the save chain: DBInterceptor, then FaultUpdateInvoker.
	 */
	public static InvocationChain createFaultMaintenanceDeleteChain(){
		InvocationChain chain = new DefaultInvocationChainImpl(); 
		chain.addInterceptor(new DBInterceptor());
		chain.addInterceptor(new FaultUpdateInvoker());
		return chain;
	}
	
	public static InvocationChain createFaultMaintenanceSaveChain(){
		InvocationChain chain = new DefaultInvocationChainImpl(); 
		chain.addInterceptor(new DBInterceptor());
		chain.addInterceptor(new FaultUpdateInvoker());
		return chain;
	}
}
