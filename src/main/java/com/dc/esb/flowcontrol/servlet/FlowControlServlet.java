/*
 * A servlet whose init reads the esb.management setting and runs the FlowControlManager singleton
 * on a new thread. When the setting is "true", it also marks the management component ready. On
 * destroy it closes the manager's socket server.
 */
package com.dc.esb.flowcontrol.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.FlowControlManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import javax.servlet.http.HttpServlet;

public class FlowControlServlet extends HttpServlet {
    private String esb_management;
    private static final long serialVersionUID = 1L;
    private static MyLog log = MyLogHelper.getFactory().getLog(FlowControlServlet.class);

    @Override
    public void init() {
        esb_management = ESBConfig.getConfig().getProperty("esb.management");
        if (log.isDebugEnabled()) {
            log.debug("esb_management :" + esb_management);
        }
        FlowControlManager manager = FlowControlManager.getInstance();
        // The manager is run as a Runnable; no reference to the thread is kept, so destroy acts
        // only through closeSocketServer.
        Thread thread = new Thread(manager);
        thread.start();
        // The comparison ignores case and puts the literal first, so "TRUE" also matches and a
        // missing (null) setting counts as false.
        if ("true".equalsIgnoreCase(esb_management)) {
            IManageComponent managerTmp = ManagerFactory.getManager();
            managerTmp.setReady(true);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        FlowControlManager.getInstance().closeSocketServer();
    }
}
