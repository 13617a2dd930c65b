/*
 * Starts the health detection singleton at startup, but only when the esb.loop.detect property is
 * "true", ignoring case and surrounding spaces. Any other value, or no value, leaves detection
 * off. Debug lines mark the start and the end of the call.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IHealthDetect;
import com.renribex.impls.esb.ESBConfig;

public class ESBLoopDetectPreLoader extends AbstractPreLoader {
    private static MyLog log = MyLogHelper.getFactory().getLog(
        ESBLoopDetectPreLoader.class);
    
    private static final String ESBLOOP_DETECT_SWITCH = "esb.loop.detect";
    
    public void preload() throws ConfigException {
        String _switch = ESBConfig.getConfig().getProperty(ESBLOOP_DETECT_SWITCH);
        if(_switch == null || !_switch.trim().equalsIgnoreCase("true")){
            return;
        }
        if(log.isDebugEnabled())
            log.debug("begin to start esbloop detect.");
        
        IHealthDetect detect = HealthDetectImpl.getInstance();
        
        // The detector is started once for each preload call, and this loader keeps no reference
        // to it.
        detect.start();
        
        if(log.isDebugEnabled())
            log.debug("start esbloop detect finished.");
        
    }
}
