/*
 * Preload step that has the adaptor validation configuration singleton load from local storage,
 * letting any ConfigException reach the caller unchanged.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.adaptor.frame.AdaptorValidateConfig;

public class AdaptorValidationPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    AdaptorValidateConfig.getInstance().loadFromLocal();
  }

}
