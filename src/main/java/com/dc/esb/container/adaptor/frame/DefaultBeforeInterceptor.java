/*
 * Copies request identifiers from the context into the thread-local variables of the extended
 * log4j layer, choosing which ones by the configured log category, and then returns a result that
 * lets processing go on.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.ThreadLocalVariables;

public class DefaultBeforeInterceptor implements IInterceptor {

    private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultBeforeInterceptor.class);

    public IInterceptResult exam(IServiceDataObject data, IBaseContext context) {
        IInterceptResult result = null;
        boolean passed = true;

        // No case ends in break, so SERVICE stores the service id and then also the UUID.
        // TRANSACTION stores only the UUID, and any other category stores nothing.
        switch (ContainerConfig.getInstance().getLog4jCatetory()) {
        case SERVICE:
            String serviceid = context.getDelocalizedValue("immuneServiceid");
            if (serviceid != null) {
                ThreadLocalVariables.setServiceid(serviceid);
            }
        case TRANSACTION:
            String uuid = context.getDelocalizedValue("uuid");
            if (uuid != null) {
                ThreadLocalVariables.setUUID(uuid);
            }
        default:
            // 其他级别这里不需要做任何事情
            break;
        }
        if (log.isDebugEnabled()) {
            if (passed) {

                log.debug("Before Intercepting passed!");
            } else {
                log.debug("Before Intercepting failed!");
            }
        }

        // passed is never changed above, so this result always reports passed.
        result = AdaptorFactory.newInterceptResult();
        result.setPassed(passed);
        return result;
    }

}
