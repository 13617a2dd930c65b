/*
 * Runs only when the asynchronous dispatcher property names the local dispatcher class. It then
 * schedules a CtxTimeoutMarcher on a daemon timer, first after 1 second and then every
 * LocalContextCheckPeriod milliseconds, with 1000 as the default period.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.protocol.asynctx.impls.local.CtxTimeoutMarcher;
import com.renribex.impls.esb.ESBConfig;

import java.util.Timer;

public class CtxTimeOutPreLoader extends AbstractPreLoader {

  private String time = "1000";

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    if (!"com.dc.esb.container.protocol.asynctx.impls.local.LocalCtxDispatcher"
        .equals(ESBConfig
            .getConfig()
            .getProperty("esb.container.protocol.asyn.dispatcher")))
      return;
    Timer timerPulse = new Timer(true);
    String period = ESBConfig.getConfig().getProperty("LocalContextCheckPeriod");
    if(period==null)
      period=time;
    // A non-numeric period makes parseInt throw a NumberFormatException out of preload.
    timerPulse.schedule(new CtxTimeoutMarcher(),1000,Integer.parseInt(period));
  }

}
