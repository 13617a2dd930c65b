/*
 * Starts container self-detection through ContainerSelfDetect.launch only when the property
 * esb.container.self.detect is exactly the lowercase string "true"; otherwise it does nothing.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.health.ContainerSelfDetect;
import com.renribex.impls.esb.ESBConfig;

public class SelfDetectPreLoader extends AbstractPreLoader{
    @Override
    public void preload() throws ConfigException {

        String openDetect = ESBConfig.getConfig().getProperty("esb.container.self.detect");
        if("true".equals(openDetect)){
            ContainerSelfDetect.launch();
        }

    }
}
