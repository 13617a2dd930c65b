/*
 * The contract for a tracer that stores and later removes a context together with its data, plus
 * the configuration keys that enable it, pick its implementation class and list its keywords.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

public interface ITracer {

    public static final String TRACER_ENABLED = "trans.tracer.enabled";
    public static final String TRACER_IMPL = "trans.tracer.impl";
    public static final String TRACER_KEYS = "trans.tracer.keywords";

    public void saveContext(IBaseContext context, IServiceDataObject data);

    public void removeContext(IBaseContext context, IServiceDataObject data);
}
