/*
 * Preload step that has the exception management configuration singleton load from local storage,
 * passing any ConfigException up to the caller.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.exception.management.ExceptionConfig;

public class ExceptionPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    ExceptionConfig.getInstance().loadFromLocal();
  }

}
