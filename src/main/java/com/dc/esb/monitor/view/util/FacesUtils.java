package com.dc.esb.monitor.view.util;

import com.renribex.impls.esb.ESBConfig;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Access to the current JSF request: request parameters, the HTTP session, managed beans, and
 * the node and project that the console user is working on. Outside a JSF request every lookup
 * gives null.
 */
public class FacesUtils {

	/** Session attribute that holds the id of the project being worked on. */
	public static final String PROJECT_ID = "projectid";

	/** The node chosen in the console: the id of the currentNode of the applicationModel bean. */
	private static final String CURRENT_NODE_EXPRESSION = "#{applicationModel.currentNode.id}";

	private FacesUtils() {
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
		return context.getApplication().getELResolver().getValue(context.getELContext(), null, beanName);
	}

	public static String getRequestParameter(String name) {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : ec.getRequestParameterMap().get(name);
	}

	public static HttpSession getHttpSession(boolean create) {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : (HttpSession) ec.getSession(create);
	}

	public static HttpServletRequest getServletRequest() {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : (HttpServletRequest) ec.getRequest();
	}

	public static HttpServletResponse getServletResponse() {
		ExternalContext ec = getExternalContext();
		return ec == null ? null : (HttpServletResponse) ec.getResponse();
	}

	/**
	 * The id of the node the console works on: the global node that its setting identify.node
	 * names, as the other applications name theirs; without it, the node selected in the console, or
	 * null when none is selected.
	 */
	public static String getCurrentNode() {
		String node = ESBConfig.getConfig().getProperty("identify.node");
		if (node != null && node.trim().length() > 0) {
			return node.trim();
		}
		FacesContext context = FacesContext.getCurrentInstance();
		if (context == null) {
			return null;
		}
		Object id = context.getApplication().evaluateExpressionGet(context, CURRENT_NODE_EXPRESSION, Object.class);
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
