/*
 * Starts, stops, enables or disables a batch of services within one project. invoke resolves the
 * project's service factory from the MXSD_PROJECT property and keeps its domain and service
 * managers in instance fields. It then decodes the body as a UTF-8 JSON list of service IDs and
 * runs serviceControl on each ID in order. serviceControl uses the service manager stored by
 * invoke, so it can only run after invoke has set those fields.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.deployment.impl.lsc.LscDomainManager;
import com.dc.esb.container.deployment.impl.lsc.LscServiceFactory;
import com.dc.esb.container.deployment.impl.lsc.LscServiceManager;
import com.dc.esb.container.deployment.interfaces.IServiceCell;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.LscManagerContainer;
import com.dc.esb.project.bean.ControlAction;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class ServiceResourceControlInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceResourceControlInvoker.class);

    private LscDomainManager domainManager = null;
    private LscServiceManager svcManager = null;

    @Override
    public byte[] invoke(byte[] bytes, Properties properties) throws AdminServiceException {
        String projectName = properties.getProperty("MXSD_PROJECT");
        String action = properties.getProperty("MXSD_ACTION");
        LscServiceFactory serviceFactory = LscManagerContainer.getInstance().getServiceFactory(projectName);
        domainManager = (LscDomainManager) serviceFactory.getDomainManager();
        svcManager = (LscServiceManager) serviceFactory.getServiceManager();

        String jsonBody = null;
        try {
            jsonBody = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        List<String> services = new Gson().fromJson(jsonBody,
                new TypeToken<List<String>>() {
                }.getType());

        // Processing stops at the first failed service and returns FAILED. Services earlier in the
        // list keep their new state: for ["a","b"] with STOP, a stays stopped if b fails.
        for (String serviceID : services) {
            boolean isSuccess;
            isSuccess = serviceControl(serviceID, action, projectName);
            if (!isSuccess) {
                return ICompInvoker.FAILED;
            }

        }
        return ICompInvoker.SUCCESS;
    }

    /**
     * Returns false only when a manager call throws. The action is matched case-insensitively
     * against the ControlAction names.
     */
    private boolean serviceControl(String serviceID, String action, String projectName) {
        try {
            IServiceCell cell = svcManager.getService(serviceID);
            // An ID the service manager does not know counts as success, so unknown services do
            // not fail the batch.
            if (null == cell) {
                return true;
            }
            // START enables the service before starting it, and DISABLE stops it after disabling
            // it. An action matching none of the four names changes nothing and still returns
            // true.
            if (action.equalsIgnoreCase(ControlAction.START.toString())) {
                svcManager.enableService(serviceID);
                svcManager.startService(serviceID);
            } else if (action.equalsIgnoreCase(ControlAction.STOP.toString())) {
                svcManager.stopService(serviceID);
            } else if (action.equalsIgnoreCase(ControlAction.ENABLE.toString())) {
                svcManager.enableService(serviceID);
            } else if (action.equalsIgnoreCase(ControlAction.DISABLE.toString())) {
                svcManager.disableService(serviceID);
                svcManager.stopService(serviceID);
            }
            return true;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            return false;
        }
    }
}
