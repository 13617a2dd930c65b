/*
 * A servlet context listener that forces the FlowControlManager singleton to be created at web
 * application startup. It does nothing at shutdown.
 */
package com.dc.esb.flowcontrol.servlet;

import com.dc.esb.flowcontrol.impl.FlowControlManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FlowControlListener implements ServletContextListener {
    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        FlowControlManager.getInstance();
    }
}
