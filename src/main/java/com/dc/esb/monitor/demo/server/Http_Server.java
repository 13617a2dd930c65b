/*
 * Servlet that answers every GET and POST with the fixed reply in MessageBean.httpResp. Both
 * handlers delegate to process, which logs the first "parameter" value if there is one and then
 * writes the reply. The request content never changes the response.
 */
package com.dc.esb.monitor.demo.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.demo.utils.MessageBean;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Http_Server extends HttpServlet {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			Http_Server.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("Get method...");
		process(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.debug("Post method...");
		process(request, response);
	}

	public void process(HttpServletRequest request, HttpServletResponse response) {
		String[] args = null;
		String resp = null;
		try {
			// This must run before getParameterValues reads body parameters, or they are decoded
			// with the container's default charset.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		args = request.getParameterValues("parameter");
		// Only the first value of a repeated parameter is logged; when the parameter is absent,
		// logging is skipped and the reply is still sent.
		if (args != null && args.length > 0) {
			String xml = args[0];
			log.debug("HttpServer received request message: \n" + xml);
			System.out.println(xml);
		}
		log.debug("HttpServer send back response message: \n"+MessageBean.httpResp);
			try {
			PrintWriter out = response.getWriter();
				out.println(MessageBean.httpResp);
				out.flush();
				log.debug("Sending message finished!");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
	}
}
