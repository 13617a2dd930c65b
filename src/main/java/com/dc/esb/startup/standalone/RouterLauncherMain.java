package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.router.RouterLauncher;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.File;

/**
 * ESBStartup's class for ROUTER: sets up logging and ESBConfig's root from the install root, as
 * SecurityLauncherMain does, and starts the router through RouterLauncher
 * (com.renribex.impls.esb.router.Main).
 */
public class RouterLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() {
        new RouterLauncher().start();
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            IManageComponent managerTmp = ManagerFactory.getManager();
            managerTmp.setReady(true);
        }
    }

    public static void main(String[] args) {
        RouterLauncherMain rlm = new RouterLauncherMain();
        String installRoot = "";
        if (args != null && args.length > 0) {
            installRoot = args[0];
        }
        if (installRoot.trim().length() == 0) {
            installRoot = System.getProperty("com.dc.install_path");
        }
        try {
            MyLogHelper.getFactory().setRoot(installRoot + File.separator + "log4j.properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (installRoot.trim().length() > 0) {
            rlm.setInstallRoot(installRoot);
        }
        rlm.start();
    }
}
