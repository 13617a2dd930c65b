/*
 * Relays a service-address admin request to SystemAdminService through the consumer client and
 * waits the configured sleep time for a reply. It returns the reply bytes, or null after logging
 * any JMS, unknown-service, naming or application-header failure.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class UpdateServiceAddressInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(UpdateServiceAddressInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        // The shared consumer client instance carries the request, and the headers are passed on
        // unchanged.
        ConsumerClient client = ConsumerClient.getInstance();
        headers.getProperty("MXSD_DISTINCT_TO");
        try {
        	// The wait time is read from ESBConfig on every call, so a changed sleep time takes
        	// effect without rebuilding the invoker.
        	return client.send("SystemAdminService", body, this.getWaitTime(), headers);
        } catch (JMSException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        } catch (UnknowServiceException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        } catch (NamingException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        } catch (IllegalAppHeaderException e) {
            if (log.isErrorEnabled())
                log.error(e, e);
        }
        // Reached only after one of the four caught exceptions; runtime exceptions are not caught
        // here and reach the caller.
        return null;
    }

    /**
     * Reads the sleep time from the global config each time it is called, with no fallback for
     * zero.
     */
    private long getWaitTime() {
        return ESBConfig.getConfig().getSleepTime();
    }
}
