/*
 * Removes local token assignments named by a List of maps in the bean, each supplying "dimension"
 * and "keyword". All removal replies are returned concatenated in list order, without separators.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.LocalTokenAssignResource;

import java.util.List;
import java.util.Map;

public class DelFlowControlLocalTokenOperator implements IOperator {

    @Override
    public String operate(Object bean) {
        List<Map<String, String>> reqList = (List) bean;
        LocalTokenAssignResource tr = new LocalTokenAssignResource();
        StringBuffer sb = new StringBuffer("");
        for (Map<String, String> map : reqList) {
            String dimension = map.get("dimension");
            String keyword = map.get("keyword");
            // A map that lacks either key passes null for that value to remove.
            sb.append(tr.remove(dimension, keyword));
        }
        return sb.toString();
    }

}
