/*
 * Sets up two system properties and then boots the framework. When EAI_HOME is unset or empty, it
 * defaults to the install root's frameworkdist directory. When vexp.factory is unset or empty, it
 * defaults to a composite expression factory. Both values are logged, and then Bootstrap.main runs
 * with "-n". Any exception from the boot is rethrown as a ConfigException.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.eai.startup.Bootstrap;
import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

public class FramePreLoader extends AbstractPreLoader {
  private static final MyLog log = MyLogHelper.getFactory().getLog(
      FramePreLoader.class);

  /**
   * Key of the system property that holds the expression factory class name; it is used for the
   * lookup, the default and the log line.
   */
  private static String VEXFACTORY = "vexp.factory";

  /*
   * (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    String eaiHome = System.getProperty("EAI_HOME");
    if (eaiHome == null || eaiHome.equals("")) {
      if (log.isDebugEnabled())
        log.debug("EAI_HOME is not set, use default location.");
      eaiHome = ESBConfig.getConfig().getInstallRoot() + File.separator
          + "frameworkdist";
      // The default is written back into the system properties, so the bootstrap and any later
      // reader see the same EAI_HOME.
      System.setProperty("EAI_HOME", eaiHome);
    }
    else {
      if (log.isDebugEnabled())
        log.info("EAI_HOME is already set!");
    }

    String vexFactory = System.getProperty(VEXFACTORY);
    if (vexFactory == null || vexFactory.equals("")) {
      vexFactory = "com.dc.expr.CompositeDataVExpFactory";
      System.setProperty(VEXFACTORY, vexFactory);
    }

    if (log.isInfoEnabled()) {
      log.info("EAI_HOME = " + eaiHome);
      log.info(VEXFACTORY + " = " + vexFactory);
    }

    try {
    	System.out.println("开始启动平台...");
        Bootstrap.main(new String[] { "-n" });
        System.out.println("平台启动结束...");
    } catch (Exception e) {
      throw new ConfigException(e);
    }
  }

}
