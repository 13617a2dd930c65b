package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.router.RouterLauncher;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.File;

/**
 * ESBStartup's class for ROUTER: sets up logging and ESBConfig's root from the install root, as
 * SecurityLauncherMain does, and starts the router through RouterLauncher
 * (com.renribex.impls.esb.router.Main), then its admin inbox (conf/mxsd_client.xml), whose
 * messages addressed to the router's location go to the configured handler, as the containers'
 * admin listener does.
 */
public class RouterLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() throws Exception {
        new RouterLauncher().start();
        startAdminListener();
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            IManageComponent managerTmp = ManagerFactory.getManager();
            managerTmp.setReady(true);
        }
    }

    private void startAdminListener() throws Exception {
        String handlerName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
        IServiceHandler handler = (IServiceHandler) Class.forName(handlerName).newInstance();
        IClientConfig config = ClientConfig.getInstance();
        ConsumerClient.getInstance().setConfig(config);
        ConsumerClient.getInstance().startProviderListener(handler, ESBConfig.createThreadPool("pool-router-admin"),
                "MXSD_DISTINCT_TO='" + config.getLocation() + "'");
    }

    public static void main(String[] args) throws Exception {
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
        if (installRoot != null && installRoot.trim().length() > 0) {
            rlm.setInstallRoot(installRoot);
        }
        rlm.start();
    }
}
