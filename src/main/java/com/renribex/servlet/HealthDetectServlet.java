/*
 * Exposes health-detection results over HTTP. init obtains the HealthDetectImpl instance and
 * starts its detection, doGet prints the current status map as plain text, and destroy stops
 * detection again. The detect field connects these steps and is only set in init.
 */
package com.renribex.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.consumer.detection.HealthDetectImpl;
import com.renribex.consumer.detection.IComposite;
import com.renribex.consumer.detection.IHealthDetect;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    /**
     * The health answer: one line for each detected channel and service (auto-detection-cfg.xml),
     * with whether it is valid.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type with its charset is set before getWriter, so the writer encodes its
        // output as UTF-8.
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        for (Map.Entry<IComposite, Boolean> status : this.detect.getAllStatus().entrySet()) {
            // Each line is the channel, the service and the Boolean status separated by single
            // spaces, for example "CH1 SVC1 false". Lines follow the iteration order of the map
            // returned by getAllStatus, which this code does not sort.
            out.println(status.getKey().getChannel() + " " + status.getKey().getService() + " " + status.getValue());
        }
    }

    @
            Override
    public void destroy() {
        super.destroy();
        // detect is still null if init was never called or getInstance threw, so stop is skipped.
        if (this.detect != null) {
            this.detect.stop();
            if (log.isDebugEnabled()) {
                log.debug("stop health detect thread finish...");
            }
        }
    }

}
