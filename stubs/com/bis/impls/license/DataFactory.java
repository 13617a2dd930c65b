/*
 * Stand-in for the licence library's DataFactory (no registry serves it). It never holds a
 * licence: check() finds none, a licence handed to it is refused, getInstallInfo() has nothing.
 */
package com.bis.impls.license;

import com.bis.impls.license.core.InstallInfo;

public class DataFactory {

    /** No licence is found. */
    public static final int NOT_FOUND = -5;
    /** A licence was offered and refused. */
    public static final int REFUSED = -1;
    /** A core class could not be loaded. */
    public static final int CORE_CLASS_MISSING = -6;

    static final String[] CORE_CLASSES = {
        "com.dc.esb.startup.standalone.ESBStartup",
        "com.dc.esb.startup.standalone.MainRunnable",
        "com.dc.esb.startup.standalone.LauncherUnit",
        "com.dc.esb.startup.standalone.CommandRunnable"
    };

    public static int check() {
        return NOT_FOUND;
    }

    public static int check(String content, String secretKey, String prodCode) {
        return REFUSED;
    }

    /** Checks that the program's core classes are there to load: -6 when one is missing, else 0. */
    public static int checkCoreClasses() {
        ClassLoader cl = DataFactory.class.getClassLoader();
        for (String name : CORE_CLASSES) {
            try {
                Class.forName(name, false, cl);
            } catch (ClassNotFoundException e) {
                return CORE_CLASS_MISSING;
            }
        }
        return 0;
    }

    public static InstallInfo getInstallInfo() {
        return null;
    }
}
