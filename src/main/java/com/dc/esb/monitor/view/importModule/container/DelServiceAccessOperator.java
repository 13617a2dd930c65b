/*
 * Deletes service access controls by turning the bean, a List of ServiceControl, into one JSON
 * string and sending it in a single delete call whose reply is returned.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.beans.ServiceControl;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ServiceControlResource;
import com.google.gson.Gson;

import java.util.List;

public class DelServiceAccessOperator implements IOperator {

	@Override
	public String operate(Object bean) {

		List<ServiceControl> reqList = (List) bean;

		ServiceControlResource sc = new ServiceControlResource();
		StringBuffer sb = new StringBuffer("");
		
		String data = new Gson().toJson(reqList);

		sb.append(sc.delete(data));

		return sb.toString();
	}

}
