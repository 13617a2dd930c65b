package com.dc.esb.container.protocol.http.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlets that protocol connectors register under a path; a host calls service() to hand a
 * request to the servlet whose path is the longest match (a mapping ending in "*" is a prefix).
 * HttpServer keeps one per port; the web-application host keeps the instance of getInstance().
 */
public class WebAppServletHost {

	private static final WebAppServletHost instance = new WebAppServletHost();

	/**
	 * The map is concurrent because service() reads it on request threads while connectors add and
	 * remove mappings.
	 */
	private final Map<String, Servlet> mappings = new ConcurrentHashMap<String, Servlet>();

	public static WebAppServletHost getInstance() {
		return instance;
	}

	/** Registers servlet under the path of uri (a full URL or a path); a path mapped twice throws. */
	public void addServletMapping(String uri, Servlet servlet) {
		String path = pathOf(uri);
		// Mapping a path twice throws instead of replacing the first servlet.
		if (mappings.containsKey(path)) {
			throw new ServletMappingException("path [" + path + "] is already mapped");
		}
		mappings.put(path, servlet);
	}

	public Servlet removeServletMapping(String uri) {
		return mappings.remove(pathOf(uri));
	}

	public boolean isEmpty() {
		return mappings.isEmpty();
	}

	public Servlet getServlet(String path) {
		// An exact key is tried first. Only when there is none is the longest prefix looked for.
		Servlet found = mappings.get(path);
		int best = -1;
		if (found == null) {
			for (Map.Entry<String, Servlet> e : mappings.entrySet()) {
				String key = e.getKey();
				if (key.endsWith("*")) {
					String prefix = key.substring(0, key.length() - 1);
					if ((path.startsWith(prefix) || (path + "/").equals(prefix)) && prefix.length() > best) {
						best = prefix.length();
						found = e.getValue();
					}
				}
			}
		}
		return found;
	}

	/** Hands the request to the mapped servlet; 404 when no path matches. */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getRequestURI() has no query string, so the query does not affect matching.
		String path = request.getRequestURI();
		Servlet servlet = getServlet(path);
		if (servlet == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no service is mapped at " + path);
			return;
		}
		servlet.service(request, response);
	}

	/** "http://host:port/a/b/*" gives "/a/b/*"; a plain path is kept. */
	static String pathOf(String uri) {
		int scheme = uri.indexOf("://");
		if (scheme >= 0) {
			int slash = uri.indexOf('/', scheme + 3);
			return slash < 0 ? "/*" : uri.substring(slash);
		}
		// "a/b" becomes "/a/b", so a plain path and a full URL give the same key.
		return uri.startsWith("/") ? uri : "/" + uri;
	}
}
