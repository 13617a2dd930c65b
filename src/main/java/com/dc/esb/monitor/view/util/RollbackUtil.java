/*
 * Gives each thread its own map of ResourceInfo entries keyed by string. The getter returns null
 * on a thread that has not set a map, and a map once set stays until it is replaced.
 */
package com.dc.esb.monitor.view.util;

import com.dc.esb.monitor.view.importZipResource.rollback.ResourceInfo;

import java.util.Map;

public class RollbackUtil {
    private static ThreadLocal<Map<String, ResourceInfo>> threadLocal = new ThreadLocal<>();

    public static void setThreadLocalValue(Map<String, ResourceInfo> map) {
        RollbackUtil.threadLocal.set(map);
    }
    public static Map<String, ResourceInfo> getThreadLocalValue(){
        return threadLocal.get();
    }
}
