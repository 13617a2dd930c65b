/*
 * Backs the fault-maintenance page with a FaultMaintenanceDataBean and a
 * FaultMaintenanceManageBean built around that same bean; reset delegates to the manage bean.
 */
package com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class FaultMaintenance implements MPage{
	public static final String BEANID = "faultMaintenance";
	public static final String NODEID = "faultMaintenanceNode";

	private DataBean elementContainer = new FaultMaintenanceDataBean();
	/**
	 * Initialised after elementContainer so it receives the already built bean;
	 * setElementContainer later does not pass a new bean to this processor.
	 */
	private FaultMaintenanceManageBean formProcessor = new FaultMaintenanceManageBean(elementContainer);
	
	public FaultMaintenance(){
	}

	public DataBean getElementContainer() {
		return elementContainer;
	}

	public void setElementContainer(DataBean elementContainer) {
		this.elementContainer = elementContainer;
	}

	public FaultMaintenanceManageBean getFormProcessor() {
		return formProcessor;
	}

	public void setFormProcessor(FaultMaintenanceManageBean formProcessor) {
		this.formProcessor = formProcessor;
	}

	public void toFirstPage(String nodeid) {
	}
	public String reset() {
		formProcessor.reset();
		// Fixed outcome string handed back to the caller.
		return "return";
	}

}
