/*
 * A static registry that maps a service id to its ProcessStack of Process steps. Only
 * addProxyService is synchronized. Adding an existing id replaces its stack, an unknown id returns
 * null, and getStacks returns the live map.
 */
package com.dc.esb.proxyservice;

import com.dc.esb.proxyservice.process.Process;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程管理，解析配置时加载并缓存流程
 *
 */
public class ProcessManager {

	private static Map<String,ProcessStack<Process>> proxyServices =new HashMap<String, ProcessStack<Process>>();
	
	public static synchronized void addProxyService(String serviceId,ProcessStack<Process> stack){
		proxyServices.put(serviceId, stack);
	}
	
	public static ProcessStack<Process> getProxyService(String serviceId){
		return proxyServices.get(serviceId);
	}
	public static Map<String,ProcessStack<Process>> getStacks(){
		return proxyServices;
	}
}
