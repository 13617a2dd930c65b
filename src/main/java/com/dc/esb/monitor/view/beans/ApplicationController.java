package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.ApplicationBuilder;
import com.dc.esb.monitor.view.util.FacesUtils;

/**
 * Navigation actions of the console (bean "applicationController"): selecting a node of the
 * navigation makes it the session's current node; toErrorPage shows the
 * error page instead.
 */
public class ApplicationController {

	public static final String ERROR_PAGE = "/WEB-INF/includes/esbconsole/error.jspx";

	/**
	 * Action of a navigation link: the node is the request parameter "nodeId".
	 */
	public String navigate() {
		ApplicationBuilder applicationBuilder = (ApplicationBuilder) FacesUtils.getManagedBean("applicationBuilder");
		getApplicationModel().setCurrentNode(applicationBuilder.getNode(FacesUtils.getRequestParameter("nodeId")));
		return null;
	}

	public void toErrorPage() {
		getApplicationModel().setContentPage(ERROR_PAGE);
	}

	private ApplicationSessionModel getApplicationModel() {
		return (ApplicationSessionModel) FacesUtils.getManagedBean("applicationModel");
	}
}
