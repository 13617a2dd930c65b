package com.dc.esb.monitor.impls.util;

import javax.faces.context.FacesContext;

/**
 * The console user of the current request, for the operation log; null outside a JSF request.
 */
public class FrameUtil {

	public static String getUserName() {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (fc == null || fc.getExternalContext() == null) {
			return null;
		}
		return fc.getExternalContext().getRemoteUser();
	}
}
