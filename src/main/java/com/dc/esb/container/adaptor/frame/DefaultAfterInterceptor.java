/*
 * An after-interceptor that passes every message and clears the logging thread-locals according to
 * the configured log category. On the out-node it may trigger a reversal for a failed top-level
 * call. The SERVICE category clears the service id and uuid. The TRANSACTION category clears the
 * uuid, then removes and flushes that uuid's transaction buffer.
 */
package com.dc.esb.container.adaptor.frame;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.ContainerConstants;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;
import com.dc.esb.container.core.frame.IInterceptor;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.exception.ESBCodes;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.log4j.extended.ThreadLocalVariables;
import com.dc.esb.container.log4j.extended.TransBuffers;
import com.dc.esb.container.log4j.extended.TransRollingFileBuffer;
import com.dc.esb.reversal.ReversalException;
import com.dc.esb.reversal.ReversalService;
import com.renribex.impls.esb.ESBConfig;

public class DefaultAfterInterceptor implements IInterceptor {
    private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultAfterInterceptor.class);

    /**
     * Returns a fresh result with passed set to true; the reversal check runs after the log
     * cleanup on both node types, but it acts only on the out-node.
     */
    public IInterceptResult exam(IServiceDataObject data, IBaseContext context) {
        boolean passed = true;
        if (log.isDebugEnabled()) {
            if (passed) {
                log.debug("After Intercepting passed!");
            } else {
                log.debug("After Intercepting failed!");
            }
        }
        
        if (!passed)
            AdaptorHelper.setError(context, "ESB-E-000027", "Invocation is intercepted by the After Interceptor!");
        
        IInterceptResult result = AdaptorFactory.newInterceptResult();
        result.setPassed(passed);
        switch (ContainerConfig.getInstance().getLog4jCatetory()) {
            case SERVICE:
                ThreadLocalVariables.setServiceid("");;
                ThreadLocalVariables.setUUID("");
                break;
            case TRANSACTION:
                ThreadLocalVariables.setUUID("");
                String uuid = context.getDelocalizedValue("uuid");
                if (uuid != null) {
                    // The buffer is removed before it is flushed, so a second call for the same
                    // uuid finds nothing and flushes nothing.
                    TransRollingFileBuffer trfb = TransBuffers.getBuffers().remove(uuid);
                    if (trfb != null) {
                        trfb.flush();
                    }
                }
                break;
            default:
                break;
        }
        tryReserval(context);
        return result;
    }

    /**
     * Reversal needs the ESBConfig property abnjmsg.send to be "true" in any case (the default is
     * false), and the message must not be a proxy sub-service.
     */
    private boolean needSendAbnormalJMsg(IBaseContext context) {
        String shouldSendABJMsg = ESBConfig.getConfig().getProperty("abnjmsg.send", "false");
        String immuneServiceId = context.getDelocalizedValue("immuneServiceid");
        return shouldSendABJMsg.equalsIgnoreCase("true") && !isSubService(immuneServiceId, context);
    }

    /**
     * A message counts as a sub-service when proxy_current_service or CURRENT_PROXYSERVICE is set
     * and differs, ignoring case, from the immune service id; that id must be non-null whenever
     * either one is set.
     */
    private boolean isSubService(String immuneServiceId, IBaseContext context) {
        String currentServiceId = context.getDelocalizedValue("proxy_current_service"); // 当前proxy服务
        String currentProxyServiceId = context.getDelocalizedValue("CURRENT_PROXYSERVICE"); // 当前proxy服务
        if (currentServiceId != null && !immuneServiceId.equalsIgnoreCase(currentServiceId)) {
            return true;
        }
        if (currentProxyServiceId != null && !immuneServiceId.equalsIgnoreCase(currentProxyServiceId)) {
            return true;
        }
        return false;
    }

    /**
     * On the out-node, a failed context that needs reversal is reversed by its UniqueFlowNo if the
     * license allows reversal; a ReversalException is printed, not rethrown.
     */
    private void tryReserval(IBaseContext context) {
        int nodeType = ESBConfig.getConfig().getNodeType();
        switch (nodeType) {
        case ContainerConstants.ESB_OUT_NODE:
            String uniqueFlowNo = context.getDelocalizedValue("UniqueFlowNo");
            boolean error = !ESBCodes.isSuccessful(context);
            if (error && needSendAbnormalJMsg(context)) {
				if (LicenseChecker.getLicenseInfo() != null
						&& LicenseChecker.getLicenseInfo().isCanRunWithReversal()) {
					ReversalService reversal = new ReversalService();
					try {
						byte[] resp = reversal.reversal(uniqueFlowNo);
						log.debug(resp.toString());
					} catch (ReversalException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("您当前license限制冲正功能不允许使用");
				}

			}
        default:
        }

    }

}
