/*
 * Stand-in for the licence library's LicenseInfo: the shape the callers read. The stand-in
 * LicenseChecker never hands one out.
 */
package com.bis.impls.license.core;

import java.util.Date;

public interface LicenseInfo {
    int getLicenseType();
    int getType();
    int getVersion();
    int getNodeNum();
    int getRoad();
    int getProtocolNum();
    int getFlux();
    Date getEvalExpDate();
    boolean isCanRunWithFlow();
    boolean isCanRunWithJournal();
    boolean isCanRunWithProxyService();
    boolean isCanRunWithReversal();
    boolean isCanRunWithStoreForward();
    boolean isCanRunWithUnpack();
    boolean isDevelopEdition();
}
