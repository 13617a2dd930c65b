/*
 * Applies node configuration parameters pushed by the console. The packed body holds an "array" of
 * structs whose name and defaultValue are written into ESBConfig; the configuration is then saved
 * with comments and reloaded. When the node type is 1 and mainDataIP is non-empty, the Invoker
 * connection pools are restarted on a new thread. Failures are only logged, and SUCCESS is
 * returned in every case.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.Invoker;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

public class LoadPropInvoker extends AbstractAutoRunInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(LoadPropInvoker.class);

    @Override
    public byte[] autoRun(byte[] body, Properties headers) {

        try {

            // The decoded string serves only the debug log; unpacking below works on the raw
            // bytes.
            String jsonResult = new String(body, "utf-8");
            if (log.isDebugEnabled()) {
                log.debug("节点参数报文获取成功:" + jsonResult);
            }
            // the console's answer (server.LoadPropInvoker): the packed "array" of the node's
            // parameters, each its name, description and value (defaultValue)
            Array paramArray = new NewConvertUtil().unpack(body).getArray("array");
            if (paramArray != null && paramArray.size() > 0) {
                ESBConfig config = ESBConfig.getConfig();
                for (int index = 0; index < paramArray.size(); index++) {
                    CompositeData obj = paramArray.getStruct(index);
                    String name = obj.getField("name").strValue();
                    String value = obj.getField("defaultValue").strValue();
                    String des = obj.getField("description").strValue();
                    // Values are only staged inside the loop; they are persisted and reloaded
                    // once, after every parameter of the message is set.
                    config.setPoperValue(name, value);
                }
                config.updateConfigWithComment();
                config.upreload();
                try {
                    if(ESBConfig.getConfig().getNodeType() == 1 && !ESBConfig.getConfig().getProperty("mainDataIP").equals("")){
                        // The restart runs on its own thread so autoRun returns without waiting
                        // for Invoker.reInit, and both the main and sub restart flags are set
                        // before reInit is called.
                        new Thread(){
                            @Override
                            public void run(){
                                Invoker.setMainRestart(true);
                                Invoker.setSubRestart(true);
                                Invoker.reInit();
                            }
                        }.start();
                    }
                }catch (Exception e1) {
                    // A failure while checking or starting the restart is caught here, so it is
                    // logged as a reload error and the saved configuration stays in place.
                    if (log.isErrorEnabled()) {
                        log.error("Reload失败:", e1);
                    }
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("节点参数报文处理失败:", e);
            }
        }

        return ICompInvoker.SUCCESS;
    }
}
