/*
 * Page bean for service-period maintenance. It holds a ServicePeriodDataBean as its element
 * container and a ServicePeriodManageBean built around that same container. reset() delegates to
 * the processor and returns the navigation outcome "return".
 */
package com.dc.esb.monitor.view.serviceperiod;

import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.monitor.DataBean;

public class ServicePeriod implements MPage{
	public static final String BEANID = "servicePeriod";
	public static final String NODEID = BEANID + "Node";

	public ServicePeriod() {
		
	}
	
	private DataBean elementContainer = new ServicePeriodDataBean();
	/**
	 * Built from the field above, so it must stay declared after elementContainer, or it would
	 * receive null. setElementContainer does not by itself pass a new container to this processor.
	 */
	private ServicePeriodManageBean formProcessor = new ServicePeriodManageBean(elementContainer);
	
	public DataBean getElementContainer() {
		return elementContainer;
	}

	public void setElementContainer(DataBean i_elementContainer) {
		this.elementContainer = i_elementContainer;
	}

	public ServicePeriodManageBean getFormProcessor() {
		return formProcessor;
	}

	public void setFormProcessor(ServicePeriodManageBean i_formProcessor) {
		this.formProcessor = i_formProcessor;
	}


	public void toFirstPage(String nodeid) {
		
	}

	public String reset(){
		formProcessor.reset();
		return "return";
	}
}
