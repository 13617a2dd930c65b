/*
 * Starts the services named in a request body. invoke decodes the body as UTF-8 and splits it on
 * commas. For each non-empty name, hasExistSvc confirms that the service container knows it before
 * the LscManagerContainer is asked to start its cell. The first unknown name or failed start ends
 * the run with FAILED, and services already started keep running.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.deployment.interfaces.IServiceManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.container.sclite.ServiceContainer;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class StartCompsInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(StartCompsInvoker.class);

    private IServiceManager manager;

    @Override
    public byte[] invoke(byte[] body, Properties environment) throws AdminServiceException {
        if (body != null) {
            try {
                String svcs = new String(body, "utf-8");
                // Segments left empty by doubled commas are skipped: "a,,b" yields a, an empty
                // segment and b, and only a and b are started. A segment of only spaces is not
                // skipped here; it fails the lookup and ends the run with FAILED.
                String[] svcNames = svcs.split(",");
                if (svcNames != null && svcNames.length > 0) {
                    int size = svcNames.length;
                    for (int i = 0; i < size; i++) {
                        if (!"".equals(svcNames[i])) {
                            if (!hasExistSvc(svcNames[i])) {
                                if (log.isWarnEnabled()) {
                                    log.warn("服务未找到:" + svcNames[i]);
                                }
                                return ICompInvoker.FAILED;
                            }
                            try {
                                if (log.isDebugEnabled()) {
                                    log.debug("开始启动服务:" + svcNames[i]);
                                }
                                LscManagerContainer.getInstance().startSrvCell(svcNames[i]);
                            } catch (Throwable e) {
                                if (log.isWarnEnabled()) {
                                    log.warn("启动服务失败:" + svcNames[i], e);
                                }
                                return ICompInvoker.FAILED;
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
                return ICompInvoker.FAILED;
            }
        }
        // A null body reaches this line directly and counts as SUCCESS.
        return ICompInvoker.SUCCESS;
    }

    /**
     * Returns false for a null or blank name and when the container lookup throws, so either case
     * reads as a missing service.
     */
    private boolean hasExistSvc(String svcName) {
        if (svcName == null || "".equals(svcName.trim())) {
            return false;
        }
        try {
            return (ServiceContainer.getInstance().getService(svcName) != null);
        } catch (ServiceMaintainException e) {
            e.printStackTrace();
            return false;
        }
    }

}
