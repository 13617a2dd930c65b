package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.client.MonitorServiceOutClient;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.File;

/**
 * ESBStartup's class for the MONITOR category: sets up the install root, logging and ESBConfig's
 * root as SecurityLauncherMain does, then starts the monitor application, the data collect port
 * (monitor.data.collect.local.port) that the monitor server reads the node's data from, and the
 * listener of the admin messages to its location, which the configured handler hands to the admin
 * manager; in managed mode (esb.management=true) it then marks the node ready to the admin manager,
 * as FlowControlServlet does.
 */
public class MonitorAppLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() throws Exception {
        MonitorServiceOutClient.instance();
        System.out.println("monitor application started on port "
                + ESBConfig.getConfig().getProperty("monitor.data.collect.local.port"));
        String handlerName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
        IServiceHandler handler = (IServiceHandler) Class.forName(handlerName).newInstance();
        ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
        ConsumerClient.getInstance().startProviderListener(handler, ESBConfig.createThreadPool("pool-monitor-admin"),
                "MXSD_DISTINCT_TO='" + ClientConfig.getInstance().getLocation() + "'");
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            ManagerFactory.getManager().setReady(true);
        }
    }

    public static void main(String[] args) throws Exception {
        MonitorAppLauncherMain mlm = new MonitorAppLauncherMain();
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
            mlm.setInstallRoot(installRoot);
        }
        mlm.start();
    }
}
