/*
 * Reads name, content and project id as strings from positions 0, 1 and 2 of the request list, and
 * returns whatever InterfaceServiceRelationResource.append produces.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.InterfaceServiceRelationResource;

import java.util.List;

public class AddInterfaceServiceRelationOperator implements IOperator{
    @Override
    public String operate(Object bean) {
        InterfaceServiceRelationResource mpr = new InterfaceServiceRelationResource();
        List reqList = (List)bean;
        String name = ( String )reqList.get(0);
        String content = ( String )reqList.get(1);
        String projectid = ( String )reqList.get(2);
        // append takes content before name, which is the reverse of their order in the list.
        return mpr.append(content,name,projectid);
    }
}
