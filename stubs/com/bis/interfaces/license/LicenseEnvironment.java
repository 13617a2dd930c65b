/*
 * Stand-in for the licence library's LicenseEnvironment: holds the folder where a licence file
 * would be looked for. The stand-in DataFactory looks for none.
 */
package com.bis.interfaces.license;

public class LicenseEnvironment {

    private static final LicenseEnvironment INSTANCE = new LicenseEnvironment();

    private String installRoot;

    public static LicenseEnvironment getInstance() {
        return INSTANCE;
    }

    public void setInstallRoot(String installRoot) {
        this.installRoot = installRoot;
    }

}
