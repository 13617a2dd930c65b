/*
 * Contract for adding and removing values by string key at run time.
 */
package com.dc.esb.dualasyn.admin;

/**
 * 动态添加、移除操作接口.
 * 
 */
public interface DynamicOperation {	
	 
	Object remove(String key);
	void add(String key, Object value);
}
