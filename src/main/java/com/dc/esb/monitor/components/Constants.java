/*
 * Maps SQL type names to the Java classes for their values, filled once when the class loads.
 */
package com.dc.esb.monitor.components;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量类
 */
public class Constants  {

	public static Map<String,Class<?>> SQLMap = new HashMap<String, Class<?>>();
	
	static{
		SQLMap.put("varchar", String.class);
		SQLMap.put("int", Integer.class);
		SQLMap.put("varchar", String.class);
	}
	
}
