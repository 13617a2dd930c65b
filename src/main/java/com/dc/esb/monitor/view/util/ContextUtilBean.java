package com.dc.esb.monitor.view.util;

import javax.faces.context.FacesContext;

/**
 * The console web application's context path (such as /esbconsole) in the current JSF request.
 */
public class ContextUtilBean {

	public String getContextPath() {
		// Outside a JSF request there is no current FacesContext, and this line throws
		// NullPointerException.
		return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
	}
}
