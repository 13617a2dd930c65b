package com.dc.esb.monitor.view.beans;

import com.dc.esb.monitor.view.jaxb.Node;

/**
 * The user's place in the console's navigation (bean "applicationModel", session scope): the
 * node selected last, and the page shown instead of that node's own content (the error page), if
 * any.
 */
public class ApplicationSessionModel {

	private Node currentNode;
	/**
	 * Null means the current node's own content is shown.
	 */
	private String contentPage;

	public Node getCurrentNode() {
		return currentNode;
	}

	/**
	 * Selecting a node shows its own content again.
	 */
	public void setCurrentNode(Node currentNode) {
		this.currentNode = currentNode;
		// Clearing it here means any node selection leaves the error page.
		this.contentPage = null;
	}

	public String getContentPage() {
		return contentPage;
	}

	public void setContentPage(String contentPage) {
		this.contentPage = contentPage;
	}
}
