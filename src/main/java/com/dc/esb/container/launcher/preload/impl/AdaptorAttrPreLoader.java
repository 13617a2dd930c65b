/*
 * Preload step that has the adaptor attribute configuration singleton load its data from local
 * storage, passing any ConfigException up to the caller.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorAttrConfig;

public class AdaptorAttrPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    AdaptorAttrConfig.getInstance().loadFromLocal();
  }

}
