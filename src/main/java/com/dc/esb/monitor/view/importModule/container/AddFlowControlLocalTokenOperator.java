/*
 * Passes each MultiLocalFlowCtrlBean to LocalTokenAssignResource.persistentData with the flag
 * true, in list order. The returned strings are joined with no separator into the single result.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;
import com.dc.esb.rest.resource.LocalTokenAssignResource;

import java.util.List;

public class AddFlowControlLocalTokenOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<MultiLocalFlowCtrlBean> reqList = (List<MultiLocalFlowCtrlBean>) bean;
        // One resource instance handles the whole list. An empty list gives an empty string.
        LocalTokenAssignResource tr = new LocalTokenAssignResource();
        StringBuffer sb = new StringBuffer("");
        for (MultiLocalFlowCtrlBean cb : reqList) {
            sb.append(tr.persistentData(cb, true));
        }
        return sb.toString();
    }
}
