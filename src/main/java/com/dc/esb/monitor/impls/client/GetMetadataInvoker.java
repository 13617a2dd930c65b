/*
 * Forwards a metadata request unchanged to SystemAdminService through the ConsumerClient singleton
 * and returns the reply bytes, passing along the configured sleep time and the caller's headers.
 */
package com.dc.esb.monitor.impls.client;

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

public class GetMetadataInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(GetMetadataInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        try {
            return ConsumerClient.getInstance().send("SystemAdminService",
                    body, ESBConfig.getConfig().getSleepTime(), headers);
        } catch (JMSException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        } catch (UnknowServiceException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        } catch (NamingException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        } catch (IllegalAppHeaderException e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }
}
