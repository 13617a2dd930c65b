/*
 * Extends a proxy node with condition data: a map of string conditions, and values drawn from a
 * service data object and context, a lookup that can fail with ProxyException.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.proxyservice.explainengine.impl.ProxyException;

import java.util.Map;

public interface IProxyConditionNode extends IProxyNode {
    Map<String,  String> getConditionMap();

    Map<String, Object> getValuesMap(IServiceDataObject sdo, IBaseContext context) throws ProxyException;
}
