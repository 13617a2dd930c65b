/*
 * After each invoke-application phase, looks up the tokenAssign bean, rebuilds its manager's
 * selection from the row flags and recomputes whether save is enabled. Any exception from those
 * two calls is printed and not rethrown, so the request carries on.
 */
package com.dc.esb.monitor.view.monitor.flowControl.tokenAssign;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class TokenAssignPhaseSync implements PhaseListener {

    public void beforePhase(PhaseEvent event) {
    }

    public void afterPhase(PhaseEvent event) {
        FacesContext context = FacesContext.getCurrentInstance();
        Application application = context.getApplication();
        TokenAssign bean = ((TokenAssign) application.createValueBinding(
                "#{tokenAssign}").getValue(context));
        TokenAssignManageBean process = bean.getFormProcessor();
        try {
            process.CommonUpdate();
            process.updateSaveButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PhaseId getPhaseId() {
        return PhaseId.INVOKE_APPLICATION;
    }
}
