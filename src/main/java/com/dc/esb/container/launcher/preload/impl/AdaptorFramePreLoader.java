/*
 * Preload step that gets the adaptor frame from the factory and starts it; a ConfigException from
 * either call reaches the caller.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorFactory;

public class AdaptorFramePreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    AdaptorFactory.getAdaptorFrame().startFrame();
  }

}
