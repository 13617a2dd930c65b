/*
 * Adds a service definition through ServicePlusResource.add, passing list elements 0, 2, 1 and 3
 * in that order, so the list must hold at least four strings.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ServicePlusResource;

import java.util.List;

public class AddServiceDefinitionOperator implements IOperator {

    @Override
    public String operate(Object bean) {

        List<String> reqList = (List<String>)bean;
        ServicePlusResource sp = new ServicePlusResource();
        return   sp.add(reqList.get(0),reqList.get(2),reqList.get(1),reqList.get(3));
    }
}
