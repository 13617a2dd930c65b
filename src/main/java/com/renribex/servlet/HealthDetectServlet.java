package com.renribex.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IHealthDetect;

import javax.servlet.http.HttpServlet;

/**
 * Starts the health-detect singleton when the servlet is initialised and stops it when the servlet
 * is destroyed.
 */
public class HealthDetectServlet extends HttpServlet {

    /**
     * 日志类
     */
    private static MyLog log = MyLogHelper.getFactory().getLog(HealthDetectServlet.class);


    private static final long serialVersionUID = 1L;

    /**
     * 监测接口
     */
    private IHealthDetect detect;

    public HealthDetectServlet() {
    }

    @
            Override
    public void init() {
        this.detect = HealthDetectImpl.getInstance();
        this.detect.start();
        if (log.isDebugEnabled()) {
            log.debug("start health detect thread finish...");
        }
    }

    @
            Override
    public void destroy() {
        super.destroy();
        // Guards the case where init never ran or did not set detect.
        if (this.detect != null) {
            this.detect.stop();
            if (log.isDebugEnabled()) {
                log.debug("stop health detect thread finish...");
            }
        }
    }

}
