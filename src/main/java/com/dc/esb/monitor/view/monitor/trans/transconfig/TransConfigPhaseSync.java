/*
 * After each invoke-application phase, this listener resolves the transConfig bean and, when it
 * has a form processor, has that processor rebuild its row selection. Buttons rendered afterward
 * then see the current checkbox state.
 */
package com.dc.esb.monitor.view.monitor.trans.transconfig;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class TransConfigPhaseSync implements PhaseListener {
	private static final long serialVersionUID = -6078156190979666348L;
	private String[] nodeIds = { "transConfigNode" };

	public void beforePhase(PhaseEvent arg0) {
	}

	public void afterPhase(PhaseEvent arg0) {
		FacesContext context = FacesContext.getCurrentInstance();
		Application application = context.getApplication();

		if (application == null) {
			return;
		}

		// A missing or differently typed transConfig bean makes this line throw.
		TransConfig main = (TransConfig) application.createValueBinding("#{transConfig}").getValue(context);

		TransConfigManageBean process = main.getFormProcessor();
		if (process == null) {
			return;
		}
		
		process.CommonUpdate();
	}

	public PhaseId getPhaseId() {
		return PhaseId.INVOKE_APPLICATION;
	}
}
