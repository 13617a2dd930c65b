/*
 * Contract for moving a map of delocalized property beans into a stack frame's variables.
 */
package com.dc.esb.proxyservice.explainengine.impl.proxyengines;

import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.proxyservice.explainengine.impl.StackFrame;

import java.util.Map;

public interface IStackVariableMerge {
    void merge(Map<String, PropertyBean> delocalizedBean, StackFrame frame);
}
