/*
 * Reinitialises the flow-control pool Invoker at startup only when mainDataIP is non-empty and
 * esb.management is "false". The esb.management check ignores case and treats a missing value as
 * "false". In every other case it does nothing.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.Invoker;
import com.renribex.impls.esb.ESBConfig;

public class FlowControlPreLoader extends AbstractPreLoader {

    @Override
    public void preload() throws ConfigException {
        String management = ESBConfig.getConfig().getProperty("esb.management", "false");
        // An unset mainDataIP is treated as empty.
        if(!ESBConfig.getConfig().getProperty("mainDataIP", "").equals("") && management.equalsIgnoreCase("false")){
            Invoker.reInit();
        }
    }

}
