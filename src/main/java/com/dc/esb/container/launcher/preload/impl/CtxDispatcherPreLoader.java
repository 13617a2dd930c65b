/*
 * Preload step that gets the context dispatcher from its factory during startup, ignoring the
 * returned value and wrapping any exception in a ConfigException.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.protocol.asynctx.CtxDispatcherFactory;

public class CtxDispatcherPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    try {
      CtxDispatcherFactory.getDispatcher();
    } catch (Exception e) {
      throw new ConfigException(e);
    }

  }

}
