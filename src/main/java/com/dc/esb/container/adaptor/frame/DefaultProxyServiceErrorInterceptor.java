/*
 * The proxy-service version of the default error interceptor. It always returns a failed result so
 * the proxy service flow stops, and at debug level it first logs the code and message taken from
 * the context.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.frame.IProxyServiceInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class DefaultProxyServiceErrorInterceptor implements IProxyServiceInterceptor {

    private MyLog log = MyLogHelper.getFactory().getLog(DefaultProxyServiceErrorInterceptor.class);

    public IInterceptResult exam(IServiceDataObject data, IBaseContext context) {
        IInterceptResult result = null;

        if (log.isDebugEnabled()) {
            // This string is built only under debug, so the two context lookups are skipped
            // otherwise. An absent code or message appears as null in the text.
            String reason = "[ Code=" + context.getDelocalizedValue("code") + " ; Message="
                    + context.getDelocalizedValue("message") + " ]";
            log.debug("ProxyService encounter error, caused by: " + reason);
            log.debug("DefaultProxyServiceErrorInterceptor decides to abort current flow!");

        }

        result = AdaptorFactory.newInterceptResult();
        result.setPassed(false);
        return result;
    }

}
