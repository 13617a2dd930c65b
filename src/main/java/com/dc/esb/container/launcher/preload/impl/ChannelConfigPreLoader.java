/*
 * Preload step that loads the channel configuration singleton and wraps any exception it throws in
 * a ConfigException, so startup sees a single failure type.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.channelcontrol.config.ChannelConfig;

public class ChannelConfigPreLoader extends AbstractPreLoader {

  /* (non-Javadoc)
   * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
   */
  public void preload() throws ConfigException {
    try {
      ChannelConfig.getInstance().loadConfig();
    } catch (Exception e) {
      throw new ConfigException(e);
    }
  }

}
