/*
 * Supplies a process-wide LauncherMode, optionally replaced by a configured class, and decides
 * product mode from a system property.
 */
package com.dc.esb.container.launcher;

import com.renribex.impls.esb.ESBConfig;

public class ContainerLauncherMode implements LauncherMode {

    static LauncherMode mode = null;
    final static String _MODE = "container.mode";

    /**
     * Lazily creates the default instance under a class lock; if the ESBConfig property
     * container.mode is non-blank it is used as a class name and instantiated instead, and the
     * default is kept when that fails.
     */
    public static LauncherMode getInstance() {
        if (mode == null) {
            synchronized (ContainerLauncherMode.class) {
                if (mode == null) {
                    mode = new ContainerLauncherMode();
                    String _mode = ESBConfig.getConfig().getProperty(_MODE);
                    if (_mode != null && _mode.trim().length() > 0) {
                        try {
                            mode = (LauncherMode) Class.forName(_mode).newInstance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return mode;
    }

    public boolean isProductMode() {
        boolean isProductMode = false;
        // Reads the JVM system property with the same key, not ESBConfig; e.g. " Product " is
        // trimmed and matches case-insensitively.
        String property = System.getProperty(_MODE);
        isProductMode = (property != null && property.trim().equalsIgnoreCase("product")) ? true : false;

        return isProductMode;
    }

}
