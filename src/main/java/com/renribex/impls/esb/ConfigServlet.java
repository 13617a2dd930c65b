/*
 * At servlet start-up, passes the ConfigRoot init parameter to ESBConfig.setRoot, so later
 * ESBConfig.getConfig calls resolve against it, then logs the resulting install root at debug
 * level.
 */
package com.renribex.impls.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ConfigServlet extends HttpServlet
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(ConfigServlet.class);
    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException
    {
        // super.init must run first so that the servlet keeps its ServletConfig.
        super.init(config);
        ESBConfig.setRoot(config.getInitParameter("ConfigRoot"));        
        if(log.isDebugEnabled()) log.debug("Application Set ConfigRoot["+ESBConfig.getConfig().getInstallRoot()+"]");

    }

}
