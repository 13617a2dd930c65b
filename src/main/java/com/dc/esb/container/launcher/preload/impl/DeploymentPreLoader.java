/*
 * Starts the default domain manager, then starts one domain manager for each entry in the install
 * root's projects directory, looked up by the entry's name. If that directory is missing, only the
 * default manager is started. A ManagementException is rethrown as a ConfigException.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.ManagementException;
import com.dc.esb.container.deployment.interfaces.ServiceFactory;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

public class DeploymentPreLoader extends AbstractPreLoader {
  //本地project目录路径
  private String projectPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
  /**
   * 启动组件
   */
  public void preload() throws ConfigException {
    try {
       ServiceFactory.createDefaultServiceFactory().getDomainManager().start();
       File file = new File(projectPath);
       if (!file.exists())
          return;
       File[] listFiles = file.listFiles();
       // Every entry is used, files as well as directories, in the order listFiles returns them.
       for (File f : listFiles) {
    	   LscManagerContainer.getInstance().getServiceFactory(f.getName()).getDomainManager().start();
       }
    } catch (ManagementException e) {
      throw new ConfigException(e);
    }
  }
}
