/*
 * Reloads the client application properties from the byte body of an auto-run call, logging the
 * body first; any failure is logged and printed, never thrown, and autoRun returns null in every
 * case.
 */
package com.dc.esb.dualasyn.admin.invoker.auto;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.impls.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PropertiesLoaderInvoker extends DualSubAbstractAutoRunInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(PropertiesLoaderInvoker.class);

    /**
     * Same inherited retry settings as the loop loader: retry on, no unconditional wait, at most 5
     * retries.
     */
    public PropertiesLoaderInvoker() {
        super.setRetry(true);
        super.setAlwaysWait(false);
        super.setMaxRetryCount(5);
    }

    public byte[] autoRun(byte[] body, Properties headers) {
        if (log.isInfoEnabled()) {
            try {
                log.info("回路配置信息为：" + new String(body, "utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(body);
            Config.getInstance()._reloadProperties(in);
            if (log.isInfoEnabled()) {
                log.info("加载通讯机应用参数完成");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("加载通讯机应用参数失败！", e);
        } finally {
            // The stream is closed whether or not the reload threw; a close failure is only
            // printed.
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
