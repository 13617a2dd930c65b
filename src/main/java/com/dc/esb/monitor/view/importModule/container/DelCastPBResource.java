/*
 * Deletes the service cast data of the node currently selected in FacesUtils and returns the
 * single reply wrapped in a JSON array; the bean plays no part.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.resource.ServiceCastResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelCastPBResource implements IOperator {
    @Override
    public String operate(Object bean) {
        ServiceCastResource cr = new ServiceCastResource();
        List sb= new ArrayList();
        // The target comes from FacesUtils rather than the bean, so what is deleted depends on
        // which node is current when operate runs.
        String nodeid = FacesUtils.getCurrentNode();
        Map ri = new HashMap();
        sb.add(cr.deleteServiceCast(nodeid));
        return new Gson().toJson(sb);
    }
}
