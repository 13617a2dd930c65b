/*
 * Combines a list of ServiceUnitData results, held directly rather than as futures, into one
 * IServiceDataObject using the shared context.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.proxyservice.explainengine.impl.ServiceUnitData;

import java.util.List;

public interface IAsynMulticastAggregation {
    public IServiceDataObject aggregation(List<ServiceUnitData> resultList, IBaseContext context);
}
