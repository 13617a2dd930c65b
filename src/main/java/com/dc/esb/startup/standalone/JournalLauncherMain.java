package com.dc.esb.startup.standalone;

import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.File;

/**
 * JOURNAL: starts the journal server, the router listener at the application's location
 * (conf/mxsd_process.properties) that hands the journal services to the configured handler; in managed
 * mode (esb.management=true) it then marks the node ready to its admin manager, as FlowControlServlet does.
 */
public class JournalLauncherMain {

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() throws Exception {
        System.out.println("--> Starting journal system...");
        String handlerName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");
        IServiceHandler handler = (IServiceHandler) Class.forName(handlerName).newInstance();
        ConsumerClient.getInstance().setConfig(ClientConfig.getInstance());
        ConsumerClient.getInstance().startProviderListener(handler,
                ESBConfig.createThreadPool("pool-JournalLauncher-ProviderListener"), null);
        if ("true".equalsIgnoreCase(ESBConfig.getConfig().getProperty("esb.management"))) {
            ManagerFactory.getManager().setReady(true);
        }
        System.out.println("--> Start listeners successfully!");
    }

    public static void main(String[] args) throws Exception {
        JournalLauncherMain jlm = new JournalLauncherMain();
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
            jlm.setInstallRoot(installRoot);
        }
        jlm.start();
    }
}
