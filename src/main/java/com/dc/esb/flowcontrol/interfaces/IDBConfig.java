/*
 * Read-only database settings: URL, user, password, driver and DBMS kind, plus lookup of any other
 * setting by key.
 */
package com.dc.esb.flowcontrol.interfaces;

public abstract interface IDBConfig { 

    public abstract String getProperty(String paramString);

    public abstract String getUrl();

    public abstract String getUser();

    public abstract String getPassword();

    public abstract String getDriver();

    public abstract String getDbms();
}
