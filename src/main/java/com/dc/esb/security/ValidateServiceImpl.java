/*
 * Passes service data through unchanged: invoke returns the same data object it receives. start
 * and stop only set the flag that isStarted reports.
 */
package com.dc.esb.security;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;

public class ValidateServiceImpl implements IBaseService {
    /**
     * invoke never reads this flag, so calls behave the same whether or not start has run.
     */
    private boolean started = false;
    public ValidateServiceImpl() {
        super();
    }

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException {
        return data;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() throws ServiceMaintainException {
        started = true;

    }

    @Override
    public void stop() throws ServiceMaintainException {
        started = false;

    }
}
