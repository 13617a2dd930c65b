package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.ApplicationBuilder;
import com.dc.esb.monitor.view.MPage;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.FacesUtils;

/**
 * Navigation actions of the console (bean "applicationController"): selecting a node of the
 * navigation makes it the session's current node and takes the node's bean (Util.map_node_bean)
 * back to its first page; toErrorPage shows the error page instead.
 */
public class ApplicationController {

	public static final String ERROR_PAGE = "/WEB-INF/includes/esbconsole/error.jspx";

	/**
	 * Action of a navigation link: the node is the request parameter "nodeId".
	 */
	public String navigate() {
		ApplicationBuilder applicationBuilder = (ApplicationBuilder) FacesUtils.getManagedBean("applicationBuilder");
		String nodeId = FacesUtils.getRequestParameter("nodeId");
		// An unknown nodeId sets a null current node. This call also clears any error page.
		getApplicationModel().setCurrentNode(applicationBuilder.getNode(nodeId));
		String beanId = Util.map_node_bean.get(nodeId);
		// A node with no bean in Util.map_node_bean, or whose bean is not an MPage, only changes
		// the current node.
		Object bean = beanId == null ? null : FacesUtils.getManagedBean(beanId);
		if (bean instanceof MPage) {
			((MPage) bean).toFirstPage(nodeId);
		}
		// Returning null keeps the same view; the shown content follows the current node.
		return null;
	}

	public void toErrorPage() {
		getApplicationModel().setContentPage(ERROR_PAGE);
	}

	private ApplicationSessionModel getApplicationModel() {
		return (ApplicationSessionModel) FacesUtils.getManagedBean("applicationModel");
	}
}
