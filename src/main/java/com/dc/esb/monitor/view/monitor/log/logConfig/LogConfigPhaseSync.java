/*
 * After the invoke-application phase of each request, fetches the logConfig bean's form processor
 * and has it copy its save flag into the form data bean, so the save button follows the latest
 * location selection.
 */
package com.dc.esb.monitor.view.monitor.log.logConfig;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * 日志设置数据统一保存同步控制器;
 * <p> 保存button显示控制；
 */
public class LogConfigPhaseSync implements PhaseListener {

	/**
	 * PhaseListener method. 在一个Phase处理开始前执行
	 * 
	 * @param arg0
	 *            PhaseEvent
	 */
	public void beforePhase(PhaseEvent arg0) {
	}

	/**
	 * PhaseListener method. 在一个Phase处理之后
	 * 
	 * @param arg0
	 *            PhaseEvent
	 */
	public void afterPhase(PhaseEvent arg0) {

		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application application = facesContext.getApplication();

		LogConfig logConfig = (LogConfig) application.createValueBinding(
				"#{logConfig}").getValue(facesContext);
		LogConfigManageBean logConfigProcess = logConfig.getFormProcessor();

		try {

			// Errors are only printed, so a failure here never interrupts the request.
			logConfigProcess.updateSaveButton();
			
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Action listeners such as locationSelected run in this phase, so the flag copied afterwards
	 * is current.
	 */
	public PhaseId getPhaseId() {
		return PhaseId.INVOKE_APPLICATION;
	}

}
