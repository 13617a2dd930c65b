/*
 * Stores a posted response body for one outbound protocol in shared static fields of MessageBean,
 * then redirects to the provider test page. GET requests do nothing.
 */
package com.dc.esb.logconsole.startup;

import com.dc.esb.monitor.demo.utils.MessageBean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RespServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
    
	public RespServlet() {
		super();
	}
	
	public void init() throws ServletException {
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
 		}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String proType = request.getParameter("selOutPro");
		String params = request.getParameter("params");
		// Reads the value's ISO-8859-1 bytes back as UTF-8, which recovers UTF-8 text that was
		// decoded as ISO-8859-1. A missing params parameter makes this throw NullPointerException.
		params = new String(params.getBytes("ISO-8859-1"),"UTF-8");
		
		// selOutPro is compared ignoring case, and JMS stores into mqResp. Any value other than
		// TCP, HTTP, WS or JMS stores nothing but still redirects.
		if("TCP".equalsIgnoreCase(proType)){MessageBean.tcpResp = params;};
		if("HTTP".equalsIgnoreCase(proType)){MessageBean.httpResp = params;};
		if("WS".equalsIgnoreCase(proType)){MessageBean.wsResp = params;};
		if("JMS".equalsIgnoreCase(proType)){MessageBean.mqResp = params;};
		// The redirect path is relative, so it resolves against the request URL.
		response.sendRedirect("esbtest/provider.jsp"); 

	}

}
