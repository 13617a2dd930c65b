/*
 * Builds the invocation chains for the four fault-maintenance operations, each call creating a new
 * DefaultInvocationChainImpl with new interceptor instances. Query and update chains hold only a
 * DBInterceptor; delete and save chains add a FaultUpdateInvoker after it, so those two are built
 * identically.
 */
package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.DBInterceptor;
import com.dc.esb.monitor.view.monitor.chainimpl.FaultUpdateInvoker;

public class FaultMaintenanceChainProvider {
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
	
	public static InvocationChain createFaultMaintenanceDeleteChain(){
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new DBInterceptor());
		// Added second, after the DBInterceptor, the same as in the save chain.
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
