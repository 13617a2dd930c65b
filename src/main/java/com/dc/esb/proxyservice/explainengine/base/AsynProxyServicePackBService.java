/*
 * Base service that returns its data unchanged, storing it as the context's original data unless
 * pass-through mode is on. start and stop only toggle the flag that isStarted reports.
 */
package com.dc.esb.proxyservice.explainengine.base;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.protocol.ContextDataHelper;

public class AsynProxyServicePackBService implements IBaseService {

    public IServiceDataObject invoke(IServiceDataObject data,
                                     IBaseContext context) throws InvokeException {
        String isThrough = context.getDelocalizedValue("isThrough");
        // Only the value true, ignoring case, enables pass-through; a missing isThrough value
        // counts as non-pass-through, and the data is injected.
        if (!"true".equalsIgnoreCase(isThrough)) {
            // 非透传模式
            ContextDataHelper.injectOriginalData(context, data);
        }
        return data;
    }

    private boolean started = false;

    public boolean isStarted() {
        return started;
    }

    public void start() throws ServiceMaintainException {
        started = true;
    }

    public void stop() throws ServiceMaintainException {
        started = false;
    }

}
