/*
 * Preload step that runs the FTP manager's static init on each preload call during startup.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.bigfileprocess.FTPManager;
import com.dc.esb.container.ConfigException;

public class FTPManagerPreLoader extends AbstractPreLoader {

    /* (non-Javadoc)
     * @see com.dc.esb.container.launcher.preload.IPreLoader#preload()
     */
    public void preload() throws ConfigException {
        FTPManager.init();
    }

}
