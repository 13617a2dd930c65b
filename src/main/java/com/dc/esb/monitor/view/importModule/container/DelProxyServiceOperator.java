/*
 * Stops the proxy services listed in the bean's string form, then removes each one from local_out;
 * all replies go into the returned JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.ProxyService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

public class DelProxyServiceOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		ProxyService ps = new ProxyService();
		List result = new ArrayList();
		String msg = ps.stop(String.valueOf(bean));
		result.add(msg);
		if("success".equalsIgnoreCase((JSONObject.fromObject(msg).get("status").toString()))){
			// The bean may hold several comma-separated names, such as "a,b": a single stop call
			// covers both, and removal runs for each name only if that stop succeeded.
			for(String proxyName : String.valueOf(bean).split(",")){
				msg = ps.removeService(proxyName, "local_out");
				result.add(msg);
				if(!"success".equalsIgnoreCase((JSONObject.fromObject(msg).get("status").toString()))){
					// A proxy whose removal does not report success is started again, and the
					// reply from start is not recorded.
					ps.start(proxyName);
				}
			}
		}
		return new Gson().toJson(result);
	}

}
