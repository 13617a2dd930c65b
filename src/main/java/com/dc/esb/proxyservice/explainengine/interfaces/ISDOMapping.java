/*
 * Transforms a service data object by a named rule and returns the mapped object.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;

public interface ISDOMapping {
    public IServiceDataObject mappingSDO(String ruleName, IServiceDataObject sdo);
}
