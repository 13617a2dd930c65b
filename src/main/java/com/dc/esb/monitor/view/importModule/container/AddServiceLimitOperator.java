/*
 * Saves each service period bean through ServicePeriod.save with false and joins every returned
 * message. Before saving, each bean is changed in place to carry the current inbound location from
 * GlobalParam.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.rest.resource.ServicePeriod;

import java.util.List;

public class AddServiceLimitOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<ServicePeriodDataBean> reqList = (List<ServicePeriodDataBean>) bean;
        ServicePeriod sc = new ServicePeriod();
        StringBuffer sb = new StringBuffer("");
        for (ServicePeriodDataBean s : reqList) {
            s.setLocationId(GlobalParam.getInstance().getCurInLoc());
            sb.append(sc.save(s,false));
        }
        return sb.toString();
    }
}
