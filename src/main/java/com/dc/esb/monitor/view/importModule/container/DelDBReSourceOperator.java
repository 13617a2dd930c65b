/*
 * Removes database resources through DBResource.deleteByNodeid, which takes no argument, so the
 * bean plays no part; the reply comes back as a one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.DBResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelDBReSourceOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		DBResource tr = new DBResource();	
		List sb = new ArrayList();
		Map ri = new HashMap();
		sb.add(tr.deleteByNodeid());
		return new Gson().toJson(sb);
	}

}
