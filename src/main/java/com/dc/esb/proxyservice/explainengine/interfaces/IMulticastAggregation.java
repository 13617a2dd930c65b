/*
 * Combines multicast results into one IServiceDataObject. The results arrive as Futures, so an
 * implementation decides whether to block on each one and for how long.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.proxyservice.explainengine.impl.ServiceUnitData;

import java.util.List;
import java.util.concurrent.Future;

public interface IMulticastAggregation {
    public IServiceDataObject aggregation(List<Future<ServiceUnitData>> resultList, IBaseContext context);
}
