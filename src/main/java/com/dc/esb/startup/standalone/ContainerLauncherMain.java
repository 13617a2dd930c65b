package com.dc.esb.startup.standalone;

import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.startup.standalone.guardian.LauncherGuardian;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

/**
 * Starts an IN, OUT or STOREFORWARD container: the launcher that ESBStartup names for these
 * categories. The container mode is the install root's node.type (1 consumer, 2 provider, 3 both).
 */
public class ContainerLauncherMain {

    private ContainerLauncher launcher = null;

    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() {
        // 设定文件锁，防止一个实例运行多个实例
        String lockedFile = ESBConfig.getConfig().getInstallRoot() + File.separator
                + "ESBlock";
        boolean getLock = LauncherGuardian.getInstance().getFileLock(lockedFile);
        if (!getLock) {
            System.err.println("Can not achieve file lock of " + lockedFile + "."
                    + " Another application may be running!");
            System.exit(1);
        }
        int mode = ESBConfig.getConfig().getNodeType();
        launcher = new ContainerLauncher(mode);
        Thread launcherthread = new Thread(launcher);
        launcherthread.start();
    }

    public static void main(String[] args) {
        ContainerLauncherMain clm = new ContainerLauncherMain();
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
            clm.setInstallRoot(installRoot);
        }
        clm.start();
    }
}
