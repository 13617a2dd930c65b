/*
 * Stops a business service and deletes it only if the stop reply's status is success. The one or
 * two replies are collected and returned as a JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ServiceResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

public class DelBussServiceOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		ServiceResource sr = new ServiceResource();
		List sb = new ArrayList();
		String msg = sr.stopBusService(String.valueOf(bean));
        sb.add(msg);
        if("success".equalsIgnoreCase((JSONObject.fromObject(msg).get("status").toString()))){
        	// Deletion runs only after a successful stop, and its second argument is a new random
        	// number on each call.
        	msg = sr.deleteBusService(String.valueOf(bean), String.valueOf(Math.random()));
        	sb.add(msg);
        }    
        return new Gson().toJson(sb);
	}

}
