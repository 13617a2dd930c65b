/*
 * Returns null for every input, without looking at the bean.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;

import java.util.HashMap;
import java.util.Map;

public class InterfaceServiceRelationChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		return null;
	}
}
