/*
 * Handles the login form: GET and POST both read username and password, check them through the
 * common data adapter, and redirect. On success the User is stored in the session under "user" and
 * the browser goes to index.iface. Otherwise the message is put in the session as
 * login_response_msg and the browser returns to login.jsp.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.impls.service.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 5774910157923267795L;
	
	public static final String LOGIN_SUC = "LOGIN_SUC";

	public LoginServlet() {
		super();
	}

	public void destroy() {
		super.destroy(); 
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String s = login(request);
		if(LOGIN_SUC.equals(s)) {
			response.sendRedirect("./index.iface");
		}else {
			request.getSession(true).setAttribute("login_response_msg", s);
			response.sendRedirect("./login.jsp");
		}
	}
	
	/**
	 * Returns LOGIN_SUC or a message to show. The adapter signals success with null and failure
	 * with its own message, and any exception becomes a message too.
	 */
	public String login(HttpServletRequest request) {
		try {
			String name = request.getParameter("username");
			String pwd = request.getParameter("password");
			if(Util.isNull(name)) {
				return "请输入用户名";
			}
			if(Util.isNull(pwd)) {
				return "请输入密码";
			}
			User u = new User(name,pwd);
			String s =Util.getCommonDataAdpt().login(u);
			if(s!=null) {
				return s;
			}
			request.getSession(true).setAttribute("user", u);
			return LOGIN_SUC;
		}catch(Exception e) {
			Util.logger.error("登陆失败: ",e);
			return "登陆失败: "+e.getMessage();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	public void init() throws ServletException {
	}

}
