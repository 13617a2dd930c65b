/*
 * Passes every request straight to the shared exception handler and returns whatever data it
 * produces, whatever the context status. Any Throwable from the handler is wrapped in an
 * InvokeException, so the caller sees the failure instead of having it swallowed.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.exception.management.ExceptionHandler;

public class ExceptionProcessService implements IBaseService

{

    private boolean started = false;
    
    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException
    { 
        try
        {
            data = ExceptionHandler.getInstance().execute(data, context); 
        }catch(Throwable e)
        {
            throw new InvokeException(e);
        }
        return data;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void start() throws ServiceMaintainException
    {
        started = true;
    }

    @Override
    public void stop() throws ServiceMaintainException
    {
        started = false;
        
    }
}
