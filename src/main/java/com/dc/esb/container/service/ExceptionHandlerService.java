/*
 * Runs the shared exception handler for a request, but only when the context's status is not
 * successful. It first calls checkPushedStack on the context. If the handler itself throws, the
 * full printed exception is stored as the context's original data rather than being thrown on, so
 * the pipeline goes on with that text as its message.
 */
package com.dc.esb.container.service;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.exception.management.ExceptionHandler;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.protocol.ContextDataHelper;

public class ExceptionHandlerService implements IBaseService
{
    private boolean started;

    @Override
    public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException
    { 
        
        AdaptorHelper.checkPushedStack(context);    
        // A successful status returns the data unchanged, and the handler is never called.
        if (!ESBCodes.isSuccessful(context))
        {
            try
            {
                data = ExceptionHandler.getInstance().execute(data, context);
            } catch (Throwable t)
            {
                // Catching Throwable keeps any handler failure, errors included, from leaving
                // invoke.
                ContextDataHelper.injectOriginalData(context, 
                        ExceptionHelper.fullPrintException(t));
            }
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
