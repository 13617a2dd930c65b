package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.FlowControlManager;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.File;

/**
 * FLOW: starts the flow-control server (token server, its socket and pulse listeners) under the
 * application's install root; in managed mode (esb.management=true) it then marks the node ready to
 * its admin manager, as FlowControlServlet does.
 */
public class FlowLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start(String installRoot) {
        FlowControlManager manager = FlowControlManager.getInstance();
        if (installRoot != null && installRoot.trim().length() > 0) {
            manager.setRootPath(installRoot);
        }
        new Thread(manager, "FlowControlManager").start();
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            ManagerFactory.getManager().setReady(true);
        }
    }

    public static void main(String[] args) {
        FlowLauncherMain flm = new FlowLauncherMain();
        String installRoot = "";
        if (args != null && args.length > 0) {
            installRoot = args[0];
        }
        if (installRoot.trim().length() == 0) {
            installRoot = System.getProperty("com.dc.install_path");
        }
        try {
            MyLogHelper.getFactory().setRoot(installRoot + File.separator + "log4j.properties");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (installRoot != null && installRoot.trim().length() > 0) {
            flm.setInstallRoot(installRoot);
        }
        flm.start(installRoot);
    }
}
