/*
 * Admin command that reads the request body as a UTF-8 service name, closes and forgets every
 * listener that ListenersUpdated holds for that name, and answers with the UTF-8 bytes of "true".
 */
package com.renribex.impls.esb.client.invokers;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class CleanupInvoker implements ICompInvoker {
    private static MyLog log = MyLogHelper.getFactory().getLog(CleanupInvoker.class);

    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        String serviceName = "";
        byte[] response = null;
        try {
            serviceName = new String(body, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ListenersUpdated oldListeners = ListenersUpdated.getInstance();
        // A name with no registered listeners is a no-op in cleanup, so the command still reports
        // success.
        oldListeners.cleanup(serviceName);
        if (log.isDebugEnabled()) {
            log.debug("clean up service informations of " + serviceName + " successfully");
        }
        try {
            response = "true".getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }
        // The reply is the same whether or not anything was cleaned up.
        return response;
    }
}
