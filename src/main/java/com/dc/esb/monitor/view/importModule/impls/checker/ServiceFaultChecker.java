/*
 * Implements the check contract with no lookup: every call returns null instead of a result map.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;

import java.util.HashMap;
import java.util.Map;

public class ServiceFaultChecker implements ICheck<Object>{

	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap();
		return null;
	}
	

	
}
