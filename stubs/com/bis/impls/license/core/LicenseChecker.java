/*
 * Stand-in for the licence library's LicenseChecker (no registry serves it): there is no licence,
 * so getLicenseInfo() has nothing to give.
 */
package com.bis.impls.license.core;

public class LicenseChecker {

    public static LicenseInfo getLicenseInfo() {
        return null;
    }
}
