/*
 * An error interceptor that always returns a failed result, so the current flow is aborted. When
 * debug logging is on, it first logs the error code and message held in the context.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class DefaultErrorInterceptor implements IInterceptor {

    private MyLog log = MyLogHelper.getFactory().getLog(DefaultErrorInterceptor.class);

    public IInterceptResult exam(IServiceDataObject data, IBaseContext context) {
        IInterceptResult result = null;

        if (log.isDebugEnabled()) {
            // The code and message are looked up and joined only when debug is enabled. A missing
            // value prints as null.
            String reason = "[ Code=" + context.getDelocalizedValue("code") + " ; Message="
                    + context.getDelocalizedValue("message") + " ]";
            log.debug("ESB encounter error, caused by: " + reason);
            log.debug("DefaultErrorInterceptor decides to abort current flow!");

        }

        result = AdaptorFactory.newInterceptResult();
        result.setPassed(false);
        return result;
    }

}
