/*
 * Entry point of a proxy engine: takes a service data object and its context, returns a resulting
 * service data object and reports failure as ProxyException.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.proxyservice.explainengine.impl.ProxyException;

public interface ISimpleProxyEngine {
    /**
     * 执行代理
     *
     * @param sdo
     * @param context
     * @return
     */
    public IServiceDataObject invoke(IServiceDataObject sdo, IBaseContext context) throws ProxyException;
}
