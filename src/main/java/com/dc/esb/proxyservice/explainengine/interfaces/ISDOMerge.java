/*
 * Merges two service data objects, a source and a target, and returns the merged object.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;

public interface ISDOMerge {
    public IServiceDataObject mergeSDO(IServiceDataObject sourceSDO, IServiceDataObject targetSDO);
}
