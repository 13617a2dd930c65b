package com.dc.esb.container.protocol.rest.server;

import javax.servlet.Servlet;

/**
 * The REST services' view of the web-application servlet host of the HTTP protocols.
 */
public class WebAppServletHost {

	/**
	 * One shared view, created when the class loads. It holds no state of its own.
	 */
	private static final WebAppServletHost instance = new WebAppServletHost();

	public static WebAppServletHost getInstance() {
		return instance;
	}

	/**
	 * Delegates directly; nothing is caught or wrapped here.
	 */
	public void addServletMapping(String uri, Servlet servlet) {
		com.dc.esb.container.protocol.http.server.WebAppServletHost.getInstance().addServletMapping(uri, servlet);
	}

	public Servlet removeServletMapping(String uri) {
		return com.dc.esb.container.protocol.http.server.WebAppServletHost.getInstance().removeServletMapping(uri);
	}
}
