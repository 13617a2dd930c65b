/*
 * Extends Router only with constructors: one passes name, client location, proxy and default proxy
 * address through unchanged, and the other passes null for all four so the object can be created
 * without arguments.
 */
package com.dc.esb.monitor.dao.model;

import com.renribex.impls.esb.admin.config.beans.ClientLocation;
import com.renribex.impls.esb.admin.config.beans.Proxy;
import com.renribex.impls.esb.admin.config.beans.ProxyAddress;
import com.renribex.impls.esb.admin.config.beans.Router;

public class UIRouter extends Router  {

    private static final long serialVersionUID = 1L;

    public UIRouter() {
        super(null,null,null,null);
    }
    public UIRouter(String name, ClientLocation client, Proxy proxy,
            ProxyAddress defaultProxyAddress) {
        super(name, client, proxy, defaultProxyAddress);
    }


}
