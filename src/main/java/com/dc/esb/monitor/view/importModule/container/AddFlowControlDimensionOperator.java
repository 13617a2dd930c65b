/*
 * Serialises each MultiFlowCtrlDataBean to JSON with Gson and passes it to FlowControlDim. The
 * text from each call is joined into one string with no separator. Beans whose type equals
 * "default" go to update, and all other beans go to addNew.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl.MultiFlowCtrlDataBean;
import com.dc.esb.rest.resource.FlowControlDim;
import com.google.gson.Gson;

import java.util.List;

public class AddFlowControlDimensionOperator implements IOperator {

    /**
     * The type value that routes a bean to update instead of addNew. The comparison is
     * case-sensitive.
     */
    public static final String FLOW_CTRL_TYPE = "default";

    @Override
    public String operate(Object bean) {
        List<MultiFlowCtrlDataBean> reqList = (List<MultiFlowCtrlDataBean>) bean;
        FlowControlDim tr = new FlowControlDim();
        StringBuffer sb = new StringBuffer("");
        for (MultiFlowCtrlDataBean cb : reqList) {
            // equals is called on getType, so every bean in the list needs a non-null type.
            if (cb.getType().equals(FLOW_CTRL_TYPE))
                sb.append(tr.update(new Gson().toJson(cb)));
            else
                sb.append(tr.addNew(new Gson().toJson(cb)));
        }
        return sb.toString();
    }
}
