/*
 * Applies service or channel system changes pushed to this node. It decodes the body into
 * CompositeData, reads its action field, unpacks the list of systems, and applies the change to
 * both the system registry and the protocol identification table so the two stay in step. A null
 * or empty body, or any exception, returns FAILED; an unrecognised action changes nothing and
 * returns SUCCESS.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.launcher.sarload.impl.SystemSarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ServiceSystem;
import com.dc.esb.monitor.impls.cdpackunpack.ServiceSystemPackUtil;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.impls.util.ProtocolIdentifyUtil;
import com.dc.esb.monitor.impls.util.ServiceSystemManager;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.List;
import java.util.Properties;

public class UpdateServiceChannelSystemInvoker implements ICompInvoker {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            UpdateServiceChannelSystemInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers)
            throws AdminServiceException {
        // Taken before the body check so each branch can update protocol identification after the
        // registry call.
        ProtocolIdentifyUtil identifyUtil = ProtocolIdentifyUtil.getInstance();
        if (body != null && body.length > 0)
        {
            try
            {
            	// ServiceSystemPackUtil packs the action and the systems (ServiceSystemSvc.doNotify).
            	CompositeData cd = new NewConvertUtil().unpack(body);
            	String action = cd.getField("action").strValue();
            	List<ServiceSystem> sysList = new ServiceSystemPackUtil().unpack(cd);
            	ServiceSystemManager manager = ServiceSystemManager.getInstance();
            	// Add goes through SystemSarParser for registration, while update and delete go
            	// through ServiceSystemManager; in every branch the registry changes before
            	// identifyUtil.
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
                // Reached for add, delete, update and any other action string, since only an
                // exception leads to FAILED.
                return ICompInvoker.SUCCESS;
        } else {
            log.error("无效的请求报文");
            return ICompInvoker.FAILED;
        }

    }

}
