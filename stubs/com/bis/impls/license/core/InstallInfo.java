/*
 * Stand-in for the licence library's InstallInfo: the shape the callers read. The stand-in
 * DataFactory never hands one out.
 */
package com.bis.impls.license.core;

public interface InstallInfo {
    String getUserID();
    String getCompanyName();
}
