/*
 * Ties ESB resources to the web application's lifecycle. On startup it reads the detection-switch
 * context parameter and starts the Detection singleton only when that parameter is true. On
 * shutdown it stops detection if detection was switched on, then closes the ConsumerClient JMS
 * listeners, then stops the router through RoutingFactory. Failures while closing the client or
 * stopping the router are logged and not rethrown, so each later step still runs.
 */
package com.renribex.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.consumer.detection.Detection;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.impls.esb.router.RoutingFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class EsbResourceListener implements ServletContextListener {

    /**
     * Set only in contextInitialized. It is volatile so that contextDestroyed, which the container
     * may call on a different thread, sees the value.
     */
    private volatile boolean detectionSwitch = false;

    /**
     * Stays null unless Detection.getInstance succeeded, which is why shutdown checks it before
     * calling stop.
     */
    private Detection detection;

    // 日志对象
    private final MyLog logger = MyLogHelper.getFactory().getLog(EsbResourceListener.class);

    public EsbResourceListener() {
    }

    public void contextDestroyed(ServletContextEvent event) {
        if (detectionSwitch) {
            if (detection != null) {
                detection.stop();
            }
        }

        // 关闭JMS监听
        closeListener();

        // 关闭ESB资源
        closeESB();
    }

    /**
     * 发起路由停止
     */
    private void closeESB() {
        try {
            RoutingFactory.stopRouter();
            if (logger.isDebugEnabled()) {
                logger.debug("Stop Router.");
            }
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("Stop router ERROR:", e);
            }
        }
    }

    private void closeListener() {
        ConsumerClient client = ConsumerClient.getInstance();
        if (client != null) {
            // Catching Throwable, not only Exception, keeps any error here from skipping the
            // router shutdown that follows.
            try {
                client.close();
            } catch (Throwable th) {
                if (logger.isErrorEnabled()) {
                    logger.error("JMS监听无法释放" + th, th);
                }
            }
            client = null;
        }
    }

    public void contextInitialized(ServletContextEvent event) {
        String detection_flag = event.getServletContext().getInitParameter("detection-switch");
        // Only the value true, in any letter case, turns detection on: "TRUE" enables it, while a
        // missing parameter or "yes" leaves it off.
        if (detection_flag != null && !detection_flag.equals("")
          && detection_flag.equalsIgnoreCase("true")) {
            if (logger.isDebugEnabled()) {
                logger.debug("detection-switch is set to true,begin to start detection thread");
            }
            detectionSwitch = true;
        }

        if (detectionSwitch) {
            try {
                detection = Detection.getInstance();
                // If getInstance succeeds but start throws, the error is logged and startup
                // continues. Detection then stays non-null, so contextDestroyed will still call
                // stop on it.
                detection.start();
                if (logger.isDebugEnabled()) {
                    logger.debug("detection thread start successfully");
                }
            } catch (Exception e) {
                logger.error("Can not start detection thread", e);
            }
        }
    }
}
