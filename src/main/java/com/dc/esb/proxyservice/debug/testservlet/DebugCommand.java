/*
 * Servlet that broadcasts a debug-mode switch. It reads the debug flag and target address from the
 * request, then sends one admin message for each location returned by
 * LocationUtil.getLocationList(2) through the manager's process call. No response body is written,
 * and GET and POST behave the same.
 */
package com.dc.esb.proxyservice.debug.testservlet;

import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.proxyservice.debug.IDEDebugManager;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugCommand extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String isDebug = req.getParameter("debug");
		String ip = req.getParameter("ip");
		System.out.println(isDebug);
		System.out.println(ip);
		// Without an ip parameter, the address of the local host is used instead.
		if(ip == null){
			ip = InetAddress.getLocalHost().getHostAddress();
		}
		
		try {
			List<String> outs = LocationUtil.getLocationList(2);
			for (String outLocationId : outs) {
				Properties prop = new Properties();
				prop.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				prop.setProperty("MXSD_DISTINCT_TO", outLocationId);
				prop.setProperty("MXSD_DEBUG_MODEL", String.valueOf(isDebug));
				prop.setProperty("MXSD_ADMIN_SUB_TYPE", "SET_DEBUG_MODEL");

				// The payload is debug#ip#debugPort#debugInfoPort; an absent debug parameter
				// becomes the text null here and in MXSD_DEBUG_MODEL.
				ManagerFactory.getManager().process((isDebug+"#"+ip+"#"+IDEDebugManager.getDebugPort()+"#"+IDEDebugManager.getDebugInfoPort()).getBytes(), prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
}
