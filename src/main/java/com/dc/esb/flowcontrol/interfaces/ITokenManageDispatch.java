/*
 * Routes a Properties request through process and registers handlers under a string key with
 * addInvoker.
 */
package com.dc.esb.flowcontrol.interfaces;

import java.util.Properties;

public abstract interface ITokenManageDispatch {

    public abstract Properties process(Properties paramProperties);

    public abstract void addInvoker(String paramString, ITokenDispatchInvoker paramITokenDispatchInvoker);
}
