package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends administrative call-back commands to one service container through the management
 * component.
 */
public class CallBackStub {

    private static final MyLog log = MyLogHelper.getFactory().getLog(CallBackStub.class);

    /**
     * Sends a call-back command to the given location; entries of prop are passed as MXSD_CB_ headers.
     *
     * @param location target location
     * @param command  call-back command
     * @param prop     extra properties
     * @param request  request data, the location's bytes when null
     */
    public void callback(String location, String command, Properties prop, byte[] request) {
        Properties headers = new Properties();
        headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        headers.setProperty("MXSD_ADMIN_SUB_TYPE", "MXSD_CALL_BACK_COMMAND");
        headers.setProperty("MXSD_CALL_BACK_COMMAND", command);
        headers.setProperty("MXSD_DISTINCT_TO", location);
        try {
            if (prop != null && prop.size() > 0) {
                Enumeration keys = prop.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    // Each extra property is passed on under an MXSD_CB_ prefix, e.g. key timeout
                    // becomes header MXSD_CB_timeout; the cast assumes every key is a String.
                    headers.setProperty("MXSD_CB_" + key, prop.getProperty(key));
                }
            }
            // With no request body, the location name encoded as UTF-8 bytes stands in as the
            // payload.
            if (request == null)
                request = location.getBytes("utf-8");
            ManagerFactory.getManager().process(request,
                headers);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
    }
}
