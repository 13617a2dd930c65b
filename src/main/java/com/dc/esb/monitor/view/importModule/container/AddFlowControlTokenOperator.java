/*
 * Hands each MultiTokenAssignDataBean to TokenAssignResource.persistentData with the flag true, in
 * list order, and concatenates the returned texts into one string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.flowControl.multiTokenAssign.MultiTokenAssignDataBean;
import com.dc.esb.rest.resource.TokenAssignResource;

import java.util.List;

public class AddFlowControlTokenOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<MultiTokenAssignDataBean> reqList = (List<MultiTokenAssignDataBean>) bean;
        // A single resource instance serves every bean. An empty list yields an empty string.
        TokenAssignResource tr = new TokenAssignResource();
        StringBuffer sb = new StringBuffer("");
        for (MultiTokenAssignDataBean cb : reqList) {
            sb.append(tr.persistentData(cb, true));
        }
        return sb.toString();
    }
}
