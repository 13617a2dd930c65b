package com.dc.esb.container.protocol.rest.server;

import javax.servlet.Servlet;

/**
 * The REST services' view of the embedded Jetty of the HTTP protocols, so that HTTP and REST
 * services share the server of a port; a failure to map comes back as ServletMappingException.
 */
public class HttpServer {

	private static final HttpServer instance = new HttpServer();

	public static HttpServer getInstance() {
		return instance;
	}

	/**
	 * Runtime exceptions from the HTTP server pass through unchanged. Only checked ones are
	 * wrapped, and the cause is kept.
	 */
	public void addServletMapping(String uri, Servlet servlet) {
		try {
			com.dc.esb.container.protocol.http.server.HttpServer.getInstance().addServletMapping(uri, servlet);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletMappingException("cannot map " + uri, e);
		}
	}

	/**
	 * Delegates without wrapping and returns whatever servlet the HTTP server gives back for uri.
	 */
	public Servlet removeServletMapping(String uri) {
		return com.dc.esb.container.protocol.http.server.HttpServer.getInstance().removeServletMapping(uri);
	}
}
