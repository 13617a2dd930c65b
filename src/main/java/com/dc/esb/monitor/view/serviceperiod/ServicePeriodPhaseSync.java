/*
 * JSF phase listener that runs after the Invoke Application phase. It resolves the
 * #{servicePeriod} expression and calls CommonUpdate on that bean's form processor. Nothing
 * happens before the phase, and a null bean or a null processor turns the call into a no-op.
 */
package com.dc.esb.monitor.view.serviceperiod;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class ServicePeriodPhaseSync implements PhaseListener {
	private static final long serialVersionUID = 8668347241147534839L;

	public void beforePhase(PhaseEvent arg0) {	

	}

	public void afterPhase(PhaseEvent arg0) {

		FacesContext context = FacesContext.getCurrentInstance();
		Application application = context.getApplication();
		ServicePeriod servicePeriod = (ServicePeriod) application.createValueBinding("#{"
				+ ServicePeriod.BEANID + "}").getValue(context);

		if (servicePeriod != null) {
			ServicePeriodManageBean process = servicePeriod.getFormProcessor();
			if(process==null) return;
			
			process.CommonUpdate();
		}

	}

	public PhaseId getPhaseId() {
		return PhaseId.INVOKE_APPLICATION;
	}

}
