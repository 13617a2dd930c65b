/*
 * Keeps one process-wide map from SgInterfaceReflect keys to interface IDs. Callers fetch the
 * single instance and then add, remove or look up entries, each under the instance lock.
 */
package com.dc.esb.monitor.impls.client.sg;

import java.util.HashMap;
import java.util.Map;

public class SGInterfaceContainer {

	private static SGInterfaceContainer instance = null;
	private Map<SgInterfaceReflect, String> map = new HashMap<SgInterfaceReflect, String>();

	/**
	 * Creates the instance on the first call; the second null check inside the class lock stops
	 * two racing threads from each creating one.
	 */
	public static SGInterfaceContainer getInstance() {
		if (instance == null) {
			synchronized (SGInterfaceContainer.class) {
				if (instance == null) {
					instance = new SGInterfaceContainer();
				}
			}
		}
		return instance;
	}
	
	public void addReflect(SgInterfaceReflect obj,String interfaceID){
		synchronized (this) {
			map.put(obj, interfaceID);
		}
	}
	
	public void removeReflect(SgInterfaceReflect obj){
		synchronized (this) {
			map.remove(obj);
		}
	}
	
	public String getInterfaceID(SgInterfaceReflect reflect){
		String s;
		synchronized (this) {
			s = map.get(reflect);
		}
		return s;
	}
	
	private SGInterfaceContainer(){
		
	}
}
