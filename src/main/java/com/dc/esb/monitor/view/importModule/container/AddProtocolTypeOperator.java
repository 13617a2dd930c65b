/*
 * Serialises the BindingDefine at position 0 of the request list to JSON with Gson and returns the
 * result of ProtocolType.addNew for it. Any other list elements are ignored.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ProtocolType;
import com.google.gson.Gson;

import java.util.List;

public class AddProtocolTypeOperator implements IOperator {

    @Override
    public String operate(Object bean) {

        List reqList = (List)bean;
        BindingDefine bindingDefine = (BindingDefine) reqList.get(0);
        String data = new Gson().toJson(bindingDefine);
        ProtocolType protocolMng = new ProtocolType();
      return  protocolMng.addNew(data);
    }
}
