package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.reversal.launcher.ReversalLauncher;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.io.File;

/**
 * REVERSAL: starts the reversal system (its mappings and its listener on the router) under the
 * application's install root; in managed mode (esb.management=true) it then marks the node ready to
 * its admin manager, as FlowControlServlet does.
 */
public class ReversalLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() {
        new ReversalLauncher().run();
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            ManagerFactory.getManager().setReady(true);
        }
    }

    public static void main(String[] args) {
        ReversalLauncherMain rlm = new ReversalLauncherMain();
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
            rlm.setInstallRoot(installRoot);
        }
        rlm.start();
    }
}
