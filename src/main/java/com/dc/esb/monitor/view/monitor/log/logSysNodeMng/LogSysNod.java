/*
 * Holds one log-node data container and a LogSysNodManage built around that same container,
 * exposing both through plain getters and setters.
 */
package com.dc.esb.monitor.view.monitor.log.logSysNodeMng;

import com.dc.esb.monitor.view.monitor.DataBean;

public class LogSysNod {
	public DataBean elementContainer = new LogSysNodBean();
	/**
	 * Field initializers run in textual order, so this receives the container created just above;
	 * placing it before that field would pass null. Replacing the container through the setter
	 * leaves this processor constructed with the original one.
	 */
	public LogSysNodManage formProcessor = new LogSysNodManage(
			this.elementContainer);

	public DataBean getElementContainer() {
		return this.elementContainer;
	}

	public void setElementContainer(DataBean elementContainer) {
		this.elementContainer = elementContainer;
	}

	public LogSysNodManage getFormProcessor() {
		return this.formProcessor;
	}

	public void setFormProcessor(LogSysNodManage formProcessor) {
		this.formProcessor = formProcessor;
	}
}
