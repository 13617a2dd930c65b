/*
 * Sends one admin request to a named cluster destination through the shared ConsumerClient, as a
 * Callable<byte[]>. The body, headers and timeout are protected and are read by RunTaskSupportMQ.
 * A failed send is logged with the route, the headers and the body decoded as UTF-8, and null is
 * returned instead of rethrowing.
 */
package com.renribex.impls.esb.admin.cluster;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.client.ConsumerClient;

import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.Callable;

public class RunTask implements Callable<byte[]> {
    private static MyLog log =  MyLogHelper.getFactory().getLog(RunTask.class);

    /**
     * Fetched when each task is constructed. The service name sent with it is always
     * SystemAdminService.
     */
    private ConsumerClient client = ConsumerClient.getInstance();
    private String cluster;
    protected byte[] body;
    protected Properties headers;
    protected long timeOut;

    public RunTask(String cluster, byte[] body, Properties headers, long timeOut) {
        this.cluster = cluster;
        this.body = body;
        this.headers = headers;
        this.timeOut = timeOut;
    }

    public String getDestination() {
        return cluster;
    }

    @Override
    public byte[] call() {
        byte[] result = null;
        try {
            result = client.send(cluster, "SystemAdminService", body, timeOut,
                headers);
        } catch (Exception e) {
            String separator = System.getProperty("line.separator", "\n");
            String command = headers.getProperty("MXSD_ADMIN_SUB_TYPE");
            StringBuilder builder = new StringBuilder();
            // If decoding the body throws, the builder keeps the parts appended before the body
            // and is logged as it stands.
            try {
                builder.append(separator)
                    .append("route: ")
                    .append("from ")
                    .append(cluster)
                    .append(" to ")
                    .append("SystemAdminService")
                    .append(separator)
                    .append("header :[")
                    .append(headers)
                    .append("]")
                    .append(separator)
                    .append("body: [")
                    .append(new String(body, "utf-8"))
                    .append("]");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            log.error("执行命令：" + command + " 发生异常！ " + builder.toString(), e);
        }
        // Null tells the caller the send failed; the exception itself is not propagated.
        return result;
    }
}
