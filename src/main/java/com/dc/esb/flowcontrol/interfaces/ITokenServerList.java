/*
 * One service and consumer pair's token pool: total count, size in use, handing out a token per
 * Properties request and taking tokens back.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.util.Properties;

public abstract interface ITokenServerList {

    public abstract String getServiceID();

    public abstract String getConumerID();

    public abstract int getCount();

    public abstract int getCurrentlyUsedSiz();

    public abstract ITokenBean getToken(Properties paramProperties);

    public abstract void setToken(ITokenBean paramITokenBean);

    public abstract void setTokenID(String paramString);

    public abstract String toString();
}
