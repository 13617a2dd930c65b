/*
 * Adds one identify rule from a two-element request. Position 0 holds a flag read as a boolean
 * from its text, and position 1 holds the IdentifyRuleBean. A null from addNew is reported as
 * success, and any other text becomes a field message.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.IdentifyRuleResource;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class AddIdentifyServiceOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        List reqList = (List) bean;
        // Any size other than two returns a failure message before either element is cast.
        if(reqList.size() != 2)
            return Message.buildFieldMessage("识别解析缺失操作标示或者业务参数");
        IdentifyRuleBean b = (IdentifyRuleBean)reqList.get(1);
        IdentifyRuleResource resource = new IdentifyRuleResource();
        StringBuffer sb = new StringBuffer("");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so text such as
        // "1" or "yes" passes false.
        String msg = resource.addNew(b,Boolean.parseBoolean(reqList.get(0).toString()));
        if(msg == null){
            sb.append(Message.buildSuccessMessage("新增成功"));
        }else{
            sb.append( Message.buildFieldMessage(msg));
        }
        return sb.toString();
    }
}
