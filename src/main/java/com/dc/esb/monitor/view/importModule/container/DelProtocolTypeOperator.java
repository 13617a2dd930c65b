/*
 * Deletes a protocol type by the type name held in a BindingDefine bean and returns the reply in a
 * one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ProtocolType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DelProtocolTypeOperator implements IOperator {
    @Override
    public String operate(Object bean) {
        ProtocolType tr = new ProtocolType();
        // A bean of any other type fails this cast with ClassCastException.
        BindingDefine bd = (BindingDefine)bean;
        List sb = new ArrayList();
        sb.add(tr.del(bd.getTypeName()));
        return new Gson().toJson(sb);
    }
}
