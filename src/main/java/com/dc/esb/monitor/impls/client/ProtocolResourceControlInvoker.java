/*
 * Applies the control action in the MXSD_ACTION header to each protocol id in a UTF-8 JSON string
 * array body, using the config manager of the project named by MXSD_PROJECT. DISABLE disables and
 * then stops, ENABLE only enables, STOP only stops, and START enables and then starts. Any other
 * action changes nothing and still returns SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.project.bean.ControlAction;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Properties;

public class ProtocolResourceControlInvoker implements ICompInvoker{
    
    private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolResourceControlInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        String projectName = headers.getProperty("MXSD_PROJECT");
        String action = headers.getProperty("MXSD_ACTION");
        
        ProtocolConfigManager sm = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
        
        String jsonBody = null;
        try {
            jsonBody = new String(body,"utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // TypeToken keeps the generic List<String> type for Gson; for example, body ["p1","p2"]
        // yields two ids handled in order.
        Type listType = new TypeToken<List<String>>() {}.getType();
        List<String> list = new Gson().fromJson(jsonBody, listType);
        for(String pid:list) {
            if(ControlAction.DISABLE.toString().equals(action)) {
                sm.disable(pid);
                try {
                    sm.stopConfig(pid);
                    if(log.isInfoEnabled()){
                        log.info("协议停止成功:["+pid+"]");
                    }
                } catch (Exception e) {
                    // The first stop or start failure returns FAILED at once. Ids already handled
                    // keep their new state, and later ids are not touched.
                    log.error("协议停止失败:["+pid+"]", e);
                    return ICompInvoker.FAILED;
                }
            }else if(ControlAction.ENABLE.toString().equals(action)){
                sm.enable(pid);
            }else if(ControlAction.STOP.toString().equals(action)){
                try {
                    sm.stopConfig(pid);
                    if(log.isInfoEnabled()){
                        log.info("协议停止成功:["+pid+"]");
                    }
                } catch (Exception e) {
                    log.error("协议停止失败:["+pid+"]", e);
                    return ICompInvoker.FAILED;
                }
            }else if(ControlAction.START.toString().equals(action)){
                sm.enable(pid);
                try {
                    sm.startConfig(pid);
                    if(log.isInfoEnabled()){
                        log.info("协议启动成功:["+pid+"]");
                    }
                } catch (Exception e) {
                    log.error("协议启动失败:["+pid+"]", e);
                    return ICompInvoker.FAILED;
                }
            }
        }
        return ICompInvoker.SUCCESS;
    }

}
