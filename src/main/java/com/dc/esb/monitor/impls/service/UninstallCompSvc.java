/*
 * Sends uninstall-component admin commands for a map of components to a target location, through
 * the manager from ManagerFactory. Both methods pack the map with UninstallUtil and then
 * NewConvertUtil, and set UNINSTALL_COMPS headers; uninstall waits and checks the reply, while
 * uninstallDirect flags the call as asynchronous and ignores its result.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.UninstallUtil;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.IManageComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UninstallCompSvc {

    public Map<String, String> uninstall(final Map<String, String> components, final String location,String projectid) throws AdminServiceException {
        // Null components give an empty map with nothing sent. A successful reply returns null;
        // any other reply throws an AdminServiceException naming the location.
        if (components == null) return new HashMap<String, String>();
        NewConvertUtil util = new NewConvertUtil();
        byte[] req = util.pack(UninstallUtil.pack(components));

        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UNINSTALL_COMPS");
        appHeaders.setProperty("MXSD_DISTINCT_TO", location);
        // The project header is added only when a project id is given.
        if (projectid != null) {
            appHeaders.setProperty("MXSD_PROJECT", projectid);
        }
        IManageComponent mgr = ManagerFactory.getManager();
        byte[] ret = mgr.process(req, appHeaders);
        if (ESBNotifyHelper.isSuccess(ret)) {
            return null;
        }
        throw new AdminServiceException("\u53d7\u63a7\u7aef\u672a\u54cd\u5e94(" + location + ")");
    }

    public void uninstallDirect(final Map<String, String> components, final String location) throws AdminServiceException {
        if (components == null) {
            return;
        }
        NewConvertUtil util = new NewConvertUtil();
        byte[] req = util.pack(UninstallUtil.pack(components));

        Properties appHeaders = new Properties();
        appHeaders.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        appHeaders.setProperty("MXSD_ADMIN_SUB_TYPE", "UNINSTALL_COMPS");
        // The asynchronous flag is the only header difference from uninstall. The process result
        // is discarded, so failures show only as thrown exceptions.
        appHeaders.setProperty("MXSD_IS_ASYN_INVOKER", "true");
        appHeaders.setProperty("MXSD_DISTINCT_TO", location);
        IManageComponent mgr = ManagerFactory.getManager();
        mgr.process(req, appHeaders);
    }
}
