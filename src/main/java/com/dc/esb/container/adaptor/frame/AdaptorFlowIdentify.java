/*
 * Maps service names to flow names in one shared, thread-safe map; registering a service again
 * replaces its flow, and a lookup of an unknown service returns null.
 */
package com.dc.esb.container.adaptor.frame;

import java.util.concurrent.ConcurrentHashMap;

public class AdaptorFlowIdentify {
	
	private ConcurrentHashMap<String, String> svVflow = new ConcurrentHashMap<String, String>();
	
	private static AdaptorFlowIdentify instance = new AdaptorFlowIdentify();
	
	private AdaptorFlowIdentify() { }
	
	public static AdaptorFlowIdentify getInstance() { return instance; }

	public void registerFlowMapping(String service, String flowName) {
		svVflow.put(service, flowName);
	}
	
	public String getFlowIdByServiceName(String service) {
		return svVflow.get(service);
	}

	public void unregisterFlowMapping(String service) {
		svVflow.remove(service);
	}

}
