/*
 * Ties the security launcher to the servlet lifecycle.
 */
package com.dc.esb.security.launcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class SecurityLauncherServlet extends HttpServlet {

	private static final long serialVersionUID = -7899563759133459845L;

	private SecurityLauncher launcher = null;

	@Override
	public void destroy() {
		super.destroy();
		if (launcher != null) {
			launcher.stop();
		}
		launcher = null;
	}

	@Override
	public void init() throws ServletException {
		// The launcher runs on its own thread, so init returns without waiting for the listeners
		// to report running.
		launcher = new SecurityLauncher();
		Thread launcherthread = new Thread(launcher);
		launcherthread.start();
	}

}
