/*
 * Supplies the insert chain for fault maintenance: only the query-named method builds a chain,
 * running a FaultInsertInvoker followed by a FaultUpdateInvoker, while the update, delete and save
 * methods return null, so callers must use the query method.
 */
package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.view.monitor.chain.DefaultInvocationChainImpl;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.dc.esb.monitor.view.monitor.chainimpl.FaultInsertInvoker;
import com.dc.esb.monitor.view.monitor.chainimpl.FaultUpdateInvoker;

public class FaultMaintenanceInsertChainProvider {

public static InvocationChain createFaultMaintenanceQueryChain(){
		
		InvocationChain chain = new DefaultInvocationChainImpl();
		chain.addInterceptor(new FaultInsertInvoker());
		chain.addInterceptor(new FaultUpdateInvoker());
		return chain;
	}
	
	public static InvocationChain createFaultMaintenanceUpdateChain(){
		// Null, not an empty chain.
		return null;
	}
	
	public static InvocationChain createFaultMaintenanceDeleteChain(){
		return null;
	}
	
	public static InvocationChain createFaultMaintenanceSaveChain(){
		return null;
	}

}
