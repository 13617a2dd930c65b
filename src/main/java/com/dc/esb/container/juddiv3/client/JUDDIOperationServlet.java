package com.dc.esb.container.juddiv3.client;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.uddi.api_v3.ServiceList;

/**
 * The registry's operations over HTTP (mapped at juddi.uri): op=add and op=delete publish or
 * remove the service named by serviceName (with serviceUrl, description, accessPointType and
 * businessUrl), op=list (the default) lists the deployed services' names and keys.
 */
public class JUDDIOperationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String op = request.getParameter("op");
		JUDDIV3Operation operation = new JUDDIV3Operation();
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		if ("add".equals(op) || "delete".equals(op)) {
			String serviceName = request.getParameter("serviceName");
			if (serviceName == null || serviceName.length() == 0) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.println("serviceName is missing");
				return;
			}
			ServiceInfo info = new ServiceInfo(serviceName, request.getParameter("serviceUrl"),
					request.getParameter("description"), request.getParameter("accessPointType"),
					request.getParameter("businessUrl"));
			if ("add".equals(op))
				operation.addService(info);
			else
				operation.deleteService(info);
			out.println(op + " " + serviceName);
		} else {
			ServiceList list = operation.getFindAllService();
			if (list != null && list.getServiceInfos() != null) {
				for (org.uddi.api_v3.ServiceInfo info : list.getServiceInfos().getServiceInfo())
					out.println((info.getName().isEmpty() ? "" : info.getName().get(0).getValue()) + "\t"
							+ info.getServiceKey());
			}
		}
	}
}
