/*
 * Deletes one service system identified by the string form of the argument and returns that single
 * result wrapped in a JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ServiceSystem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DelServiceSystemOperator implements IOperator {

	public String operate(Object bean) {
		ServiceSystem serviceSystem = new ServiceSystem();
		List results = new ArrayList();
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		results.add(serviceSystem.deleteServiceSystem(String.valueOf(bean)));
		return new Gson().toJson(results);
	}
}
