/*
 * Reads the whole request body as a zip stream and hands it to ImportIDESvc.importConfig, and POST
 * is routed to the same handler as GET. On success nothing is written to the response. Any
 * exception is logged at debug level and answered with HTTP 500.
 */
package com.dc.esb.monitor.importIDE.servlet;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.importIDE.ImportIDESvc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportIDEConfig extends HttpServlet {

    public final static String CONTENT_TYPE_XML = "text/xml;charset=UTF-8";
    public final static MyLog logger = MyLogHelper.getFactory().getLog(ImportIDEConfig.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("接收到导入IDE配置请求");
        InputStream content = req.getInputStream();
        ZipInputStream zipFile = new ZipInputStream(content);
        try {
            // A new service object is built for each request, so no import state is shared between
            // calls.
            new ImportIDESvc().importConfig(zipFile);
            logger.debug("导入IDE配置完成");
        } catch (Exception e) {
            logger.debug("导入IDE配置失败！", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

}
