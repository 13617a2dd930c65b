package com.dc.esb.monitor.view.util;

import com.dc.esb.monitor.view.beans.ApplicationSessionModel;
import com.renribex.impls.esb.ESBConfig;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Access to the current JSF request: request parameters, the HTTP session, managed beans, and
 * the node and project that the console user is working on. Outside a JSF request every lookup
 * gives null, but for the current node of the session a console request (REST) is made in: as a
 * request listener (web.xml) this class keeps each request for its thread.
 */
public class FacesUtils implements ServletRequestListener {

	/** Session attribute that holds the id of the project being worked on. */
	public static final String PROJECT_ID = "projectid";

	/** The node chosen in the console: the id of the currentNode of the applicationModel bean. */
	private static final String CURRENT_NODE_EXPRESSION = "#{applicationModel.currentNode.id}";

	/** The console's request that this thread serves. */
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	public void requestInitialized(ServletRequestEvent event) {
		// Set for every servlet request, JSF or not.
		REQUEST.set((HttpServletRequest) event.getServletRequest());
	}

	public void requestDestroyed(ServletRequestEvent event) {
		// Without this removal, a pooled thread would hand a later request the previous request's
		// session.
		REQUEST.remove();
	}

	private static ExternalContext getExternalContext() {
		FacesContext context = FacesContext.getCurrentInstance();
		return context == null ? null : context.getExternalContext();
	}

	/**
	 * The bean of that name in any scope, created by JSF if it is a managed bean not made yet.
	 */
	public static Object getManagedBean(String beanName) {
		FacesContext context = FacesContext.getCurrentInstance();
		if (context == null) {
			return null;
		}
		// A null base resolves the name as a top-level variable; a name that resolves to nothing
		// gives null.
		return context.getApplication().getELResolver().getValue(context.getELContext(), null, beanName);
	}

	public static String getRequestParameter(String name) {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : ec.getRequestParameterMap().get(name);
	}

	public static HttpSession getHttpSession(boolean create) {
		ExternalContext ec = getExternalContext();
		// With create false, there is no session unless one already exists.
		return ec == null ? null : (HttpSession) ec.getSession(create);
	}

	/** The JSF request, or outside JSF the console's request that this thread serves (REST), or null. */
	public static HttpServletRequest getServletRequest() {
		ExternalContext ec = getExternalContext();
		return ec == null ? REQUEST.get() : (HttpServletRequest) ec.getRequest();
	}

	public static HttpServletResponse getServletResponse() {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : (HttpServletResponse) ec.getResponse();
	}

	/**
	 * The id of the node the console works on: the global node that its setting identify.node
	 * names, as the other applications name theirs; without it, the node selected in the console, or
	 * null when none is selected. Outside JSF that is the node of the request's session (its
	 * applicationModel), null without a session.
	 */
	public static String getCurrentNode() {
		// The setting wins over the console's selection. A blank value counts as unset, and others
		// are trimmed: " n1 " gives "n1".
		String node = ESBConfig.getConfig().getProperty("identify.node");
		if (node != null && node.trim().length() > 0) {
			return node.trim();
		}
		FacesContext context = FacesContext.getCurrentInstance();
		if (context == null) {
			// getSession(false), so that asking for the node never creates a session.
			HttpSession session = REQUEST.get() == null ? null : REQUEST.get().getSession(false);
			ApplicationSessionModel model = session == null ? null : (ApplicationSessionModel) session.getAttribute("applicationModel");
			return model == null || model.getCurrentNode() == null ? null : model.getCurrentNode().getId();
		}
		Object id = context.getApplication().evaluateExpressionGet(context, CURRENT_NODE_EXPRESSION, Object.class);
		// A null currentNode in the expression gives null here, not an exception.
		return id == null ? null : id.toString();
	}

	/**
	 * The project id kept in the session, or null when there is no session or no project.
	 */
	public static String getCurrentProject() {
		HttpSession session = getHttpSession(false);
		return session == null ? null : (String) session.getAttribute(PROJECT_ID);
	}

	/**
	 * True for null, empty, or whitespace only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
