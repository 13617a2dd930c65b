/*
 * Pairs a MultiFlowCtrlDataBean with a MultiFlowCtrlMngBean built around it and exposes both,
 * along with fixed bean and node id strings.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl;

import com.dc.esb.monitor.view.monitor.DataBean;

public class MultiFlowCtrl {
	public static final String BEANID = "multiFlowCtrl";
    public static final String NODEID = "multiFlowCtrlNode";

    /**
     * Declared before formProcessor so it is already set when passed to that constructor; field
     * initializers run in declaration order.
     */
    private DataBean elementContainer = new MultiFlowCtrlDataBean();
    private MultiFlowCtrlMngBean formProcessor = new MultiFlowCtrlMngBean(
            this.elementContainer);
    
    public DataBean getElementContainer() {
        return elementContainer;
    }

    public void setElementContainer(DataBean elementContainer) {
        this.elementContainer = elementContainer;
    }

    public MultiFlowCtrlMngBean getFormProcessor() {
        return formProcessor;
    }

    public void setFormProcessor(MultiFlowCtrlMngBean value) {
        formProcessor = value;
    }

    /**
     * Only returns the string 'return'; no field is changed.
     */
    public String reset() {
        return "return";
    }
}
