package com.dc.esb.container.protocol.http.server;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The embedded Jetty that serves the HTTP-like protocols: one server for each host and port met
 * in a mapped URI, started with its first servlet and stopped with its last.
 */
public class HttpServer {

	private static final HttpServer instance = new HttpServer();

	/**
	 * Both maps are keyed by "host:port" from keyOf and change together. Every method that touches
	 * them is synchronized.
	 */
	private final Map<String, Server> servers = new HashMap<String, Server>();
	private final Map<String, WebAppServletHost> hosts = new HashMap<String, WebAppServletHost>();

	public static HttpServer getInstance() {
		return instance;
	}

	/** Maps servlet at uri, e.g. "http://127.0.0.1:8080/esb/*", starting the server of its port when needed. */
	public synchronized void addServletMapping(String uri, Servlet servlet) throws Exception {
		String key = keyOf(uri);
		WebAppServletHost host = hosts.get(key);
		if (host == null) {
			final WebAppServletHost mapped = new WebAppServletHost();
			// The wildcard is dropped only so host and port can be read; the full uri, with "*",
			// is what gets mapped.
			URI u = new URI(uri.replace("*", ""));
			Server server = new Server();
			SelectChannelConnector connector = new SelectChannelConnector();
			// Without a host the connector keeps Jetty's default binding.
			if (u.getHost() != null) {
				connector.setHost(u.getHost());
			}
			// A missing port means 80, the same default keyOf uses, so the key always names the
			// port actually bound.
			connector.setPort(u.getPort() < 0 ? 80 : u.getPort());
			server.addConnector(connector);
			ServletContextHandler context = new ServletContextHandler();
			context.setContextPath("/");
			// One catch-all servlet hands every request to the host. Servlets added later for this
			// port need no change to the running Jetty context.
			context.addServlet(new ServletHolder(new HttpServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
					mapped.service(req, resp);
				}
			}), "/*");
			server.setHandler(context);
			// The servlet is mapped before start(), so the first request on the new port already
			// finds it.
			mapped.addServletMapping(uri, servlet);
			server.start();
			// The server is recorded only after start() succeeds. If start() throws, the key stays
			// free and a later call builds a new server.
			hosts.put(key, mapped);
			servers.put(key, server);
			return;
		}
		host.addServletMapping(uri, servlet);
	}

	/** Takes the servlet at uri away and stops its server when it was the last; null when none was mapped. */
	public synchronized Servlet removeServletMapping(String uri) {
		String key = keyOf(uri);
		WebAppServletHost host = hosts.get(key);
		if (host == null) {
			return null;
		}
		Servlet servlet = host.removeServletMapping(uri);
		// The entries are removed before stop() is called, so the key is freed even when stopping
		// throws.
		if (host.isEmpty()) {
			hosts.remove(key);
			try {
				servers.remove(key).stop();
			} catch (Exception e) {
				throw new ServletMappingException("cannot stop the server of " + key, e);
			}
		}
		return servlet;
	}

	private static String keyOf(String uri) {
		try {
			URI u = new URI(uri.replace("*", ""));
			return u.getHost() + ":" + (u.getPort() < 0 ? 80 : u.getPort());
		} catch (Exception e) {
			throw new ServletMappingException("invalid uri " + uri, e);
		}
	}
}
