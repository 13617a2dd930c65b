package com.dc.esb.monitor.impls.util;

import com.dc.esb.monitor.impls.service.User;
import com.dc.esb.monitor.view.util.FacesUtils;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The console user of the current request, for the operation log: the request's own user, else the
 * user that the login (LoginServlet) keeps in the session; null outside a console request or without
 * a login.
 */
public class FrameUtil {

	public static String getUserName() {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (fc != null && fc.getExternalContext() != null) {
			ExternalContext ec = fc.getExternalContext();
			// The container's authenticated user comes first. The session's "user" counts only
			// when it is a User.
			return ec.getRemoteUser() != null ? ec.getRemoteUser() : name(ec.getSessionMap().get("user"));
		}
		HttpServletRequest request = FacesUtils.getServletRequest();
		// getSession(false), so that asking for the name never creates a session.
		HttpSession session = request == null ? null : request.getSession(false);
		return session == null ? null : name(session.getAttribute("user"));
	}

	private static String name(Object user) {
		return user instanceof User ? ((User) user).getName() : null;
	}
}
