/*
 * The mutable result an interceptor returns: a pass flag plus an optional outgoing data object and
 * an optional plain object.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.frame.IInterceptResult;

public class InterceptResult implements IInterceptResult {

    /**
     * Defaults to passed, with both outgoing values null.
     */
    private boolean passed = true;
    private IServiceDataObject flowoutSDO = null;
    private Object flowoutObj = null;

    public boolean isPassed() {
        return passed;
    }

    /**
     * The constructor is package-private, so only code in this package can create instances.
     */
    InterceptResult() {
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public void setFlowoutSDO(IServiceDataObject sdo) {
        this.flowoutSDO = sdo;
    }

    public void setFlowoutObj(Object obj) {
        this.flowoutObj = obj;
    }

    public IServiceDataObject getFlowoutSDO() {
        return this.flowoutSDO;
    }

    public Object getFlowoutObj() {
        return this.flowoutObj;
    }

}
