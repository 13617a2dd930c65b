/*
 * Removes the flow-control dimensions listed in the bean, which must be a List of maps each
 * holding a "dimension" key. Every removal reply is joined into one string with no separator.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.FlowControlDim;

import java.util.List;
import java.util.Map;

public class DelFlowControlDimensionOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        List<Map<String, String>> reqList = (List) bean;
        FlowControlDim tr = new FlowControlDim();
        StringBuffer sb = new StringBuffer("");
        for (Map<String, String> map : reqList) {
            String dimension = map.get("dimension");
            // Replies are appended in list order, and an empty list returns "".
            sb.append(tr.remove(dimension));
        }
        return sb.toString();
    }
}
