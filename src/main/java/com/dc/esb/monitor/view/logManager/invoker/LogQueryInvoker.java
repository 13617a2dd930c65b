/*
 * Forwards an admin log-query request body and headers to the "SystemAdminService" service through
 * the shared ConsumerClient and returns its raw reply. Any failure is returned to the caller as a
 * UTF-8 error message instead of being thrown.
 */
package com.dc.esb.monitor.view.logManager.invoker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LogQueryInvoker implements ICompInvoker{
    private static final MyLog log = MyLogHelper.getFactory().getLog(LogQueryInvoker.class);
    private ConsumerClient client;
    /**
     * Sleep time read once when the instance is built, used as the fallback timeout.
     */
    private long TIME = ESBConfig.getConfig().getSleepTime();

    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        if(log.isDebugEnabled()){
            log.debug("Start invoker log query!"); 
        }
        client=	ConsumerClient.getInstance();
        // Re-read on every call so a changed configuration applies; if it now reads 0, the value
        // captured at construction is used instead.
        long time = ESBConfig.getConfig().getSleepTime();
        if(time==0){
            time=TIME;
        }
        try {
            return client.send("SystemAdminService", body, time,headers);
        } catch (Exception e) {
            // 失败时将错误信息作为响应内容返回
            String errotStr = "日志查询失败："+e;
            if(log.isErrorEnabled()){
                             log.error(errotStr, e);
            }
            // The error text becomes the response body, so callers cannot tell a failure from a
            // reply by exception alone.
            try {
                return errotStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                if(log.isErrorEnabled()){
                    log.error(e); 
                }
                // Only reached if the JVM lacks UTF-8, so callers may see null here.
                return null;
            }
        }
    }
}
