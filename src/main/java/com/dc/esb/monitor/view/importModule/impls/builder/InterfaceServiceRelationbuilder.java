/*
 * Interface-to-service relation builder whose build does nothing: it writes no file and always
 * returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;

import java.util.Map;

//接口服务关系
public class InterfaceServiceRelationbuilder implements IBuilder<Object> {

	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		return null;
	}

}
