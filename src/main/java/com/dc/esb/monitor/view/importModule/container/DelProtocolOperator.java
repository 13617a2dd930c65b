/*
 * Deletes the protocol named by the bean's string form within the project currently selected in
 * FacesUtils, returning the reply wrapped in a one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.resource.Protocol;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelProtocolOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		   Protocol mng = new  Protocol();
	        List sb= new ArrayList();
	        Map ri = new HashMap();
	        sb.add(mng.delete(String.valueOf(bean), FacesUtils.getCurrentProject()));
	        return new Gson().toJson(sb);
	}

}
