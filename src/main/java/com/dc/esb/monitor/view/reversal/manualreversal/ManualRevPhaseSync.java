/*
 * After each Invoke Application phase, looks up the #{manualRev} bean and has its form processor
 * rebuild the selection list. This keeps the edit and delete flags in step with the rows ticked in
 * that request.
 */
package com.dc.esb.monitor.view.reversal.manualreversal;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class ManualRevPhaseSync implements PhaseListener {

	private static final long serialVersionUID = 2043493944299209846L;

	public void beforePhase(PhaseEvent arg0) {
	}

	public void afterPhase(PhaseEvent arg0) {
		FacesContext ctx = FacesContext.getCurrentInstance();
		Application app = ctx.getApplication();
		if (app == null) {
			return;
		}

		// The bound value must be a ManualRev, or the cast fails.
		ManualRev bean = (ManualRev) app.createValueBinding("#{manualRev}").getValue(ctx);
		ManualRevManageBean formProcessor = bean.getFormProcessor();
		if (formProcessor == null) {
			return;
		}
		formProcessor.CommonUpdate();
	}

	public PhaseId getPhaseId() {
		return PhaseId.INVOKE_APPLICATION;
	}
}
