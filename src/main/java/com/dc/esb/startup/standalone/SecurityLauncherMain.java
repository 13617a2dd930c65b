/*
 * Standalone entry point: main works out the install root, points logging at it and hands it to
 * ESBConfig, then start checks the license, takes a single-instance file lock under the install
 * root, runs a SecurityLauncher on its own thread and checks the license again. Either license
 * failure or a lock failure exits the JVM with status 1. The lock comes from LauncherGuardian,
 * whose shutdown hook releases it when the JVM exits.
 */
package com.dc.esb.startup.standalone;

import com.bis.impls.license.DataFactory;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.launcher.SecurityLauncher;
import com.dc.esb.startup.standalone.guardian.LauncherGuardian;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.io.File;

public class SecurityLauncherMain {

    private SecurityLauncher launcher = null;

    /**
     * Called from main only when a non-blank root was found, and before start reads the install
     * root to place the lock file.
     */
    private void setInstallRoot(String installRoot) {
        ESBConfig.setRoot(installRoot);
        System.out.println("t-->Application installRoot is [" + installRoot + "]");
    }

    public void start() {
    	
    	/* 返回结果为-1或-5时，则验证失败 */
		int ret =  DataFactory.check();
		if(ret != -1 && ret != -5) {
			System.out.println("--------------------License验证成功--------------------");
		} else {
			System.err.println("--------------------License验证失败--------------------");
			System.exit(1);
		}
    	
    	// 设定文件锁，防止一个实例运行多个实例
        String lockedFile = ESBConfig.getConfig().getInstallRoot() + File.separator
                + "ESBlock";
        // False both when another process already holds the lock and when an IOException occurred
        // while trying.
        boolean getLock = LauncherGuardian.getInstance().getFileLock(lockedFile);
        if (!getLock) {
            System.err.println("Can not achieve file lock of " + lockedFile + "."
                    + " Another application may be running!");
            System.exit(1);
        }
		
		// Only the value "true", in any letter case, marks the manager ready.
		String esb_management = ESBConfig.getConfig().getProperty("esb.management");
        launcher = new SecurityLauncher();
        // The launcher runs on a separate thread, so start returns while it keeps running.
        Thread launcherthread = new Thread(launcher);
        launcherthread.start();
        if("true".equalsIgnoreCase(esb_management)){
        	IManageComponent managerTmp = ManagerFactory.getManager();
			managerTmp.setReady(true);
        }
        
    	/* 返回结果为-1或-5时，则验证失败 */
		ret =  DataFactory.check();
		if(ret != -1 && ret != -5) {
			System.out.println("--------------------License验证成功--------------------");
		} else {
			System.err.println("--------------------License验证失败--------------------");
			System.exit(1);
		}
    }

    public static void main(String[] args) {
        SecurityLauncherMain slm = new SecurityLauncherMain();
        String installRoot = "";
        if (args != null && args.length > 0) {
            installRoot = args[0];
        }

        // With no argument or a blank one, the com.dc.install_path system property is used, which
        // may be null.
        if (installRoot.trim().length() == 0) {
            installRoot = System.getProperty("com.dc.install_path");
        }
        // A failure to load the logging configuration is printed and startup carries on.
        try {
            MyLogHelper.getFactory().setRoot(installRoot + File.separator + "log4j.properties");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (installRoot != null && installRoot.trim().length() > 0) {
            slm.setInstallRoot(installRoot);
        }
        slm.start();
    }
}
