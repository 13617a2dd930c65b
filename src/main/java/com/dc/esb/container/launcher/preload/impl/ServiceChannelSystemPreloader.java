/*
 * Calls the ServiceSystemManager singleton accessor during preload, so that its setup runs at
 * startup.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;

public class ServiceChannelSystemPreloader extends AbstractPreLoader{
    @Override
    public void preload() throws ConfigException {
        ServiceSystemManager.getInstance();
    }
}
