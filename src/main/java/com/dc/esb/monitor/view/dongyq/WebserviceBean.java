/*
 * Page-navigation bean for the web service protocol screens that sets main.jspx under its include
 * folder as the first page, moves there, and keeps two JMS deployment flags.
 */
package com.dc.esb.monitor.view.dongyq;

import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;

public class WebserviceBean extends Pages {
	private boolean jmsDeployment = false;
	private boolean jmsDeploymentPanel = false;

	public WebserviceBean() {
		pagesPath = "/WEB-INF/includes/esbconsole/configMng/protocolmng/webservice";
		firstPage = new Page(pagesPath + "/main.jspx");
		// firstPage must be assigned before this call.
		toFirstPage();
	}

	public boolean isJmsDeployment() {
		return jmsDeployment;
	}

	public void setJmsDeployment(boolean jmsDeployment) {
		// Switching deployment on or off also opens or closes the panel, while
		// setJmsDeploymentPanel changes only the panel.
		this.jmsDeployment = jmsDeployment;
		this.jmsDeploymentPanel = jmsDeployment;
	}

	public boolean isJmsDeploymentPanel() {
		return jmsDeploymentPanel;
	}

	public void setJmsDeploymentPanel(boolean jmsDeploymentPanel) {
		this.jmsDeploymentPanel = jmsDeploymentPanel;
	}
	
}
