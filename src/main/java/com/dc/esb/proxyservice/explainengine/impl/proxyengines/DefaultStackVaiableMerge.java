/*
 * Copies every delocalized context property into the stack frame as a local variable under the
 * same key, storing each bean's value rather than the bean itself.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.proxyservice.explainengine.impl.StackFrame;

import java.util.Map;
import java.util.Set;

public class DefaultStackVaiableMerge implements IStackVariableMerge {
    @Override
    public void merge(Map<String, PropertyBean> delocalizedBean, StackFrame frame) {
        Set<String> strings = delocalizedBean.keySet();
        for(String key:strings){
            frame.addLocalVariable(key,delocalizedBean.get(key).getValue());
        }
    }
}
