/*
 * Chooses where trace output goes from the proxy.track.output setting, read through ESBConfig with
 * console as the default.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.renribex.impls.esb.ESBConfig;

public enum TrackOutputType {
    MONITOR("monitor"), FILE("file"), CONSOLE("console");
    String desc;

    private TrackOutputType(String desc){
        this.desc = desc;
    }

    public static TrackOutputType getType(){
        ESBConfig conf = ESBConfig.getConfig();
        String desc = conf.getProperty("proxy.track.output", "console");
        String trim = desc.trim();
        // The value is trimmed and compared without regard to case, any unknown value falls back
        // to CONSOLE, and the desc field is never consulted.
        if(trim.equalsIgnoreCase("monitor")) return MONITOR;
        else if(trim.equalsIgnoreCase("file")) return FILE;
        else return CONSOLE;
    }
}
