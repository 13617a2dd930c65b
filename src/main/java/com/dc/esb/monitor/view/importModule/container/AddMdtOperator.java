/*
 * Takes name, location, service id, content and project id as strings from positions 0 to 4 of the
 * request list, and returns the result of InterfacePlusResource.add.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.InterfacePlusResource;

import java.util.List;

public class AddMdtOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        InterfacePlusResource ipr = new InterfacePlusResource();
        List reqList = (List)bean;
        String name = ( String )reqList.get(0);
        String location = ( String )reqList.get(1);
        String serviceid = ( String )reqList.get(2);
        String content = ( String )reqList.get(3);
        String projectid = ( String )reqList.get(4);
        // add receives content before service id, which differs from their order in the list.
        return ipr.add(name,location,content,serviceid,projectid);
    }
}
