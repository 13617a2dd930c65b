/*
 * Removes journal policies listed in the bean as maps holding flowType, channelName and
 * serviceName. Each removal reply is appended to the returned string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.JournalPolicy;

import java.util.List;
import java.util.Map;

public class DelJournalPolicyOperator implements IOperator {

    @Override
    public String operate(Object bean) {

        List<Map<String, String>> reqList = (List) bean;

        JournalPolicy jp = new JournalPolicy();

        StringBuffer sb = new StringBuffer("");
        for (Map<String, String> map : reqList) {
            String flowType = map.get("flowType");
            String channelId = map.get("channelName");
            String serviceId = map.get("serviceName");

            // flowType must be a decimal integer string; otherwise, or when the key is missing,
            // Integer.valueOf throws NumberFormatException and the remaining removals do not run.
            sb.append(jp.removePolicy(Integer.valueOf(flowType), channelId, serviceId));
        }
        return sb.toString();
    }

}
