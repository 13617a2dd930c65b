/*
 * Declares the four log queries an analyst offers; each takes a condition map, three return an int
 * and relaseQuery returns a list of strings.
 */
package com.dc.esb.log.analysis;

import java.util.List;
import java.util.Map;

/**
 * 
 * @description: 分析中心接口，规定了分析中心所包括的方法；
 */
public interface ILogAnalyst {

	public int queryBussLog(Map<String, Object> condition);

	public int queryAppLog(Map<String, String> condition);
	
	public List<String> relaseQuery(Map<String, String> condition);

	public int queryUniqueFlowNo(Map<String, String> condition);

}
