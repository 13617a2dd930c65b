/*
 * Holds a UUID and a service id for each thread, each starting as an empty string. A value set on
 * a thread stays there until it is set again, including on pooled threads.
 */
package com.dc.esb.container.log4j.extended;

public class ThreadLocalVariables {

    private static ThreadLocal<String> uuids = new ThreadLocal<String>() {
        protected String initialValue() {
            return "";
        }
    };

    private static ThreadLocal<String> serviceids = new ThreadLocal<String>() {
        protected String initialValue() {
            return "";
        }
    };

    public static String getUUID() {
        return uuids.get();
    }

    public static void setUUID(String uuid) {
        uuids.set(uuid);
    }

    public static String getServiceid() {
        return serviceids.get();
    }

    public static void setServiceid(String sid) {
        serviceids.set(sid);
    }
}
