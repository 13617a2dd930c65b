/*
 * Base for chain links: subclasses supply invokeRequest and invokeResponse, while invoke applies
 * the chain's shared-map protocol. The request step runs only while executestate is "success". Any
 * other returned text marks the map failed and is appended to errormessage, and the map is then
 * handed to the next invoker whether or not the step ran.
 */
package com.dc.esb.monitor.view.monitor.chainimpl;

import com.dc.esb.monitor.view.monitor.chain.Interceptor;
import com.dc.esb.monitor.view.monitor.chain.Invoker;

import java.util.Map;

public abstract class InvokerImpl implements Interceptor {
	private Invoker next;

	@Override
	public Invoker getNext() {
		return next;
	}

	@Override
	public void setNext(Invoker next) {
		this.next = next;
	}

	@Override
	public Object invoke(Object data) {
		Map map = (Map) data;
		if (map.get("executestate").equals("success")) {
			String result = invokeRequest(map);
			if (!result.equals("success")) {
				map.put("executestate", "failure");
				String errorMessage = (String) map.get("errormessage");
				if (errorMessage == null) {
					map.put("errormessage", result);
				} else {
					map.put("errormessage", errorMessage + "\n" + result);
				}
			}
			if (next != null) {
				map = (Map) next.invoke(data);
			}
			result = invokeResponse(map);
		} else {
			if (next != null) {
				map = (Map) next.invoke(data);
			}
		}
		return map;
	}

	/**
	 * Must return exactly "success", compared case-sensitively, for the chain to stay in success;
	 * any other string is taken as the error text.
	 */
	protected abstract String invokeRequest(Map map);

	protected abstract String invokeResponse(Map map);
}
