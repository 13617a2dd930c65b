/*
 * A callback contract with one method that receives a response typed as Object.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

public interface CallBackService {
    public void doCallBack(Object installResponse);
}
