/*
 * Preload step that makes the adaptor flow configuration singleton load from local storage; a
 * ConfigException from that load passes straight up.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorFlowConfig;

public class AdaptorFlowPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    AdaptorFlowConfig.getInstance().loadFromLocal();
  }

}
