/*
 * Removes one adapter, using the bean's string form as its identifier, and returns the Adapter
 * resource's reply unchanged.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.Adapter;

public class DelAdapterFlowOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        Adapter cr= new Adapter();
        return cr.removeAdapter(String.valueOf(bean));
    }
}
