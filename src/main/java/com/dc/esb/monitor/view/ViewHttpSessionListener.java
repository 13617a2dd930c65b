/*
 * Detaches change listeners tied to an HTTP session when the servlet container destroys that
 * session.
 */
package com.dc.esb.monitor.view;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class ViewHttpSessionListener implements HttpSessionListener {
    public void sessionCreated(HttpSessionEvent se) {
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        // Failures are logged as warnings and swallowed so session teardown still completes.
        try {
            DataChangeManager.removeSessionListeners(se.getSession());
        } catch (Exception e) {
            Util.logger.warn("Exception when remove Session Listeners: " + e.getMessage());
        }
    }
}
