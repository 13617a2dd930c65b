/*
 * Starts an embedded Jetty server on the configured port. Its Jersey servlet serves every resource
 * class found in com.dc.esb.log.rest.logapp from the root path, so LogManagementService answers
 * under /Logapp.
 */
package com.dc.esb.log.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class LogAppServer {
	private static MyLog log = MyLogHelper.getFactory().getLog(LogAppServer.class);

	public static void startRestService(){
		String restPort = ESBConfig.getConfig()
				.getProperty("rest.port");
		// The port comes from rest.port in ESBConfig, falling back to 9523. A non-numeric value
		// throws NumberFormatException.
		int port = 9523;
		if(null!=restPort&&restPort.trim().length()>0){
			port = Integer.valueOf(restPort);
		}else{
			log.debug("未配置REST服务端口,采用默认端口.");
		}
		Server server = new Server(port);
		PackagesResourceConfig resource = new PackagesResourceConfig(
				new String[] { "com.dc.esb.log.rest.logapp" });
		ServletContainer container = new ServletContainer(resource);
		ServletHolder sh = new ServletHolder(container);
		ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(sh, "/*");
		server.setHandler(context);
		// Requests run on at most 50 threads named restPool.
		QueuedThreadPool pool = new QueuedThreadPool(50);
		pool.setName("restPool");
		server.setThreadPool(pool);
		// Jetty stops the server when the JVM shuts down.
		server.setStopAtShutdown(true);
		try {
			server.join();
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
