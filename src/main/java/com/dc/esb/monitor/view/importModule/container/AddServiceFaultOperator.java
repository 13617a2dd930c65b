/*
 * Saves each fault maintenance bean through ServiceFault.save and joins the returned messages.
 * Before saving, each bean is given the current inbound location, its service-ID validation flag
 * is cleared, and its fault flag is set to "1".
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.flowControl.faultmaintenance.FaultMaintenanceDataBean;
import com.dc.esb.rest.resource.ServiceFault;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddServiceFaultOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<FaultMaintenanceDataBean> reqList = (List<FaultMaintenanceDataBean>) bean;
        ServiceFault sc = new ServiceFault();
        StringBuffer sb = new StringBuffer("");
        for (FaultMaintenanceDataBean g : reqList) {
            g.setLocationId(GlobalParam.getInstance().getCurInLoc());
            g.SetServiceIdisValid(false); //设置验证结果
            g.setFaultFlag("1");
            // Only fault types "1" and "2" are accepted. The first other type returns just a field
            // message, which drops the messages of beans already saved in earlier iterations.
            if(!("1".equals(g.getFaultType()) || "2".equals(g.getFaultType()))){
                return Message.buildFieldMessage("faultType 非法");
            }
            sb.append(sc.save(g));
        }
        return sb.toString();

    }
}
