package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.launcher.sarload.impl.SystemSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Properties;

public class UpdateServiceChannelSystemInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            UpdateServiceChannelSystemInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        ProtocolIdentifyUtil identifyUtil = ProtocolIdentifyUtil.getInstance();
        String action = headers.getProperty("MXSD_ACTION");
        if (body != null && body.length > 0)
        {
            try
            {
            	String jsonBody = new String(body, "utf-8");
            	List<ServiceSystem> sysList = new Gson().fromJson(jsonBody,new TypeToken<List<ServiceSystem>>(){}.getType());
            	ServiceSystemManager manager = ServiceSystemManager.getInstance();
            	if ("add".equals(action)) {        		
                    new SystemSarParser().registerServiceSystem(sysList);                             
                    identifyUtil.add(sysList);              
            	}
            	else if ("delete".equals(action)) {
            		manager.deleteServiceSystem(sysList);
            		identifyUtil.delete(sysList);
            	}
            	else if("update".equals(action)){
            		manager.updateServiceSystem(sysList);
            		identifyUtil.update(sysList);
            	}
            	
    			
            } catch (Exception e) {
                log.error(e, e);
                log.error("受控端添加更新服务/渠道系统失败" + e.getMessage());
                return ICompInvoker.FAILED;
            }
                return ICompInvoker.SUCCESS;
        } else {
            log.error("无效的请求报文");
            return ICompInvoker.FAILED;
        }

    }

}
