/*
 * Keeps a registry from service name to a rule class and hands out a new instance of that class on
 * each getRule call. Writers lock on the manager while readers use the concurrent map directly.
 * Removing a project rule also closes the class's loader when it is project-scoped.
 */
package com.dc.esb.container.sclite;

import com.dc.esb.container.sclite.classloader.BusinessClassLoader;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInterfaceManager {
	private static ServiceInterfaceManager instance = null;
	private ConcurrentHashMap<String, Class> rulesList = new ConcurrentHashMap<String, Class>();

	
	public static ServiceInterfaceManager getInstance() {
		if (instance == null)
			synchronized (ServiceInterfaceManager.class) {
				if (instance == null)
					instance = new ServiceInterfaceManager();
			}
		return instance;
	}

	private ServiceInterfaceManager() {
	}

    @SuppressWarnings("rawtypes")
	public void registRule(String serviceName, Class cls) {
		synchronized (this) {
			rulesList.put(serviceName, cls);
		}
	}
    
    @SuppressWarnings("rawtypes")
	public void removeRule(String serviceName) {
    	synchronized (this) {
    		if(rulesList.containsKey(serviceName)){
    			rulesList.remove(serviceName);
    		}
    	}
    }

    /**
     * Unlike removeRule, also closes the removed class's loader when it is a BusinessClassLoader,
     * doing so after the lock is released.
     */
    public void removeProjectRule(String serviceName) {
    	@SuppressWarnings("rawtypes")
		Class Cls = null;
    	synchronized (this) {
    		if(rulesList.containsKey(serviceName)){
    			Cls = rulesList.remove(serviceName);
    		}
    	}
    	if(Cls != null &&
    			Cls.getClassLoader() instanceof BusinessClassLoader){
    		try {
    			((URLClassLoader)Cls.getClassLoader()).close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    @SuppressWarnings("rawtypes")
	public Object getRule(String serviceName) {
		Object Impl = null;
		Class clz = rulesList.get(serviceName);
		if(clz == null){
			return null;
		}
		try {
			Impl = clz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Impl;
	}

	/**
	 * Copies the names into a new list, so later registrations do not change what was returned.
	 */
	public List<String> getAllService() {
		List<String> list = new ArrayList<String>();
		Iterator<String> it = ((AbstractMap) rulesList).keySet().iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
}
