/*
 * Serialises each ServiceControl in the list to JSON with Gson and adds it through
 * ServiceControlResource.addNew. It joins every returned message in list order, and an empty list
 * gives an empty string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ServiceControlResource;
import com.google.gson.Gson;

import java.util.List;

public class AddServiceAccessOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<ServiceControl> reqList = (List<ServiceControl>) bean;
        ServiceControlResource sc = new ServiceControlResource();
        StringBuffer sb = new StringBuffer("");
        for (ServiceControl s : reqList) {
            String data = new Gson().toJson(s);
            sb.append(sc.addNew(data));
        }
        return sb.toString();
    }
}
