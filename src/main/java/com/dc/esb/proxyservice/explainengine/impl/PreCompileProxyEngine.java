/*
 * Proxy engine that the factory returns for the precompile mode. One is built for each proxy name.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.proxyservice.explainengine.interfaces.ISimpleProxyEngine;

public class PreCompileProxyEngine implements ISimpleProxyEngine {
    /**
     * Holds the proxy name given to the constructor.
     */
    private String serviceName = null;

    public PreCompileProxyEngine(String proxyName) {
        serviceName = proxyName;
    }

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
            throws ProxyException {
        //TODO : 完成流程
        return null;
    }

}
