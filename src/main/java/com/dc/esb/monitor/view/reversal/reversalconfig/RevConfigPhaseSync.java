/*
 * Keeps the reversal-config selection in step with the page: after each invoke-application phase
 * it looks up the revConfig bean and has its form processor rebuild the selected-rows list. It
 * stops early when there is no application or no processor.
 */
package com.dc.esb.monitor.view.reversal.reversalconfig;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class RevConfigPhaseSync implements PhaseListener {
	@Override
	public void beforePhase(PhaseEvent arg0) {
	}

	@Override
	public void afterPhase(PhaseEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		Application application = context.getApplication();
		if (application == null)
			return;
		
		// The expression must resolve to a RevConfig, or the cast below throws ClassCastException.
		ValueBinding binding = application.createValueBinding("#{revConfig}");
		RevConfig config= (RevConfig) binding.getValue(context);
		RevConfigManageBean process = config.getFormProcessor();
		if (process == null)
			return;
		process.CommonUpdate();
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.INVOKE_APPLICATION;
	}


	private static final long serialVersionUID = 7348864099647481049L;

}
