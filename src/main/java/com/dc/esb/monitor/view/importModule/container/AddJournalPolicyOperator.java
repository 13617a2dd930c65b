/*
 * Reads flowType, channelName, serviceName, flowLevel and flowPosition from each map and passes
 * them to JournalPolicy. A flowType of "1" goes to updatePolicy, and any other type goes to
 * addNewPolicy. The returned texts are concatenated in list order.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.JournalPolicy;

import java.util.List;
import java.util.Map;

public class AddJournalPolicyOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        List<Map<String,String>> reqList = (List<Map<String,String>>)bean;
        JournalPolicy jp = new JournalPolicy();
        StringBuffer sb = new StringBuffer("");
        for (Map<String,String> map:reqList){
            String flowType = map.get("flowType");
            String channelId = map.get("channelName");
            String serviceId = map.get("serviceName");
            String flowLevel = map.get("flowLevel");
            String flowLocation = map.get("flowPosition");
            // flowType must be present in every map, since equals is called on it.
            if(flowType.equals("1")){
                // Type, level and position are parsed with Integer.valueOf. Text that is not a
                // number throws NumberFormatException, which ends the loop and discards the texts
                // gathered so far.
                sb.append(jp.updatePolicy(Integer.valueOf(flowType).intValue(),channelId,serviceId,
                        Integer.valueOf(flowLevel).intValue(),Integer.valueOf(flowLocation).intValue()));
            }else{
                sb.append(jp.addNewPolicy(Integer.valueOf(flowType).intValue(),channelId,serviceId,
                        Integer.valueOf(flowLevel).intValue(),Integer.valueOf(flowLocation).intValue()));
            }
        }
        return sb.toString();
    }
}
