/*
 * Deletes the service interface data of the node currently selected through FacesUtils and returns
 * the reply inside a one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.importZipResource.rollback.ResourceInfo;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.resource.ServiceInterfaceResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelPackPBResource implements IOperator{

    @Override
    public String operate(Object bean) {
        // The bean must be a ResourceInfo; otherwise this cast throws ClassCastException before
        // anything is deleted.
        ResourceInfo ri = (ResourceInfo) bean;
        ServiceInterfaceResource cr = new ServiceInterfaceResource();
        List sb= new ArrayList();
        String nodeid = FacesUtils.getCurrentNode();
        Map tmpriseq = new HashMap();
        sb.add(cr.deleteServiceInterface(nodeid));
        return new Gson().toJson(sb);
    }
}
