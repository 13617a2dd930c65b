package com.dc.esb.proxyservice.explainengine.impl;

import java.util.Map;

/**
 * Evaluates an expression whose ${} variables are taken from a value map.
 */
public interface IEvalTool {

	/**
	 * 计算表达式,${}内的变量取自root中对应的值
	 * @param expressionAttr 如${a[0]=='1' && z(a[1])<0}
	 * @param root
	 * @param type
	 * @return
	 */
	public <T> T evulate(String expressionAttr,Map<String,Object> root,Class<T> type) ;
}
