/*
 * Handles an admin request that carries queue configuration. It passes the raw request bytes to
 * LoopLoaderInvoker.initMOMResource and reports the outcome as the SUCCESS or FAILED reply.
 */
package com.dc.esb.dualasyn.admin.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.admin.invoker.auto.LoopLoaderInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class AcceptQueueInvoker implements ICompInvoker{
    
    private MyLog log = MyLogHelper.getFactory().getLog(AcceptQueueInvoker.class);

    @Override
    public byte[] invoke(byte[] request, Properties properties)
            throws AdminServiceException {
        // Any exception from the load is logged and turned into FAILED rather than thrown, so the
        // caller always gets a reply byte array.
        try{
            if(log.isInfoEnabled()){
                log.info("begin to accept queue config.");
            }
            LoopLoaderInvoker.initMOMResource(request);
            if(log.isInfoEnabled()){
                log.info("accept queue config finish.");
            }
            return SUCCESS;
        }catch (Exception e) {
            e.printStackTrace();
            log.error("accept queue config failed.", e);
        }
        return FAILED;
    }
}
