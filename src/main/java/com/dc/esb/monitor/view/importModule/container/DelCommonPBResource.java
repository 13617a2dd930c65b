/*
 * Deletes public resources through PublicResource.delete, which takes no argument, so the bean is
 * ignored; the reply is returned inside a one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.PublicResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelCommonPBResource implements IOperator {
    @Override
    public String operate(Object bean) {
        PublicResource cr = new PublicResource();
        List sb= new ArrayList();
        Map ri = new HashMap();
        sb.add(cr.delete());
        return new Gson().toJson(sb);
    }
}
