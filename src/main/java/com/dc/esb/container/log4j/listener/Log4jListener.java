/*
 * When the web application starts, runs Log4jTimer on its own named thread. Shutdown does nothing
 * here, so that thread is not stopped by this listener.
 */
package com.dc.esb.container.log4j.listener;

import com.dc.esb.container.log4j.Log4jTimer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Log4jListener implements ServletContextListener {

    public void contextDestroyed(ServletContextEvent event) {
        return;
    }

    public void contextInitialized(ServletContextEvent event) {
        Thread thd = new Thread(new Log4jTimer(), "thread-Log4jListener");
        thd.start();
        return;
    }
}
