/*
 * Removes token assignments described by a List of maps in the bean, using each map's "dimension"
 * and "keyword" values. The removal replies are returned concatenated without separators, and an
 * empty list gives an empty string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.TokenAssignResource;

import java.util.List;
import java.util.Map;

public class DelFlowControlTokenOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		 	// The cast is unchecked, and a bean that is not a List throws ClassCastException here.
		 	List<Map<String, String>> reqList =(List) bean;
	        TokenAssignResource tr = new TokenAssignResource();
	        StringBuffer sb = new StringBuffer("");
	        for(Map<String, String> map : reqList) {
            	            	
                String dimension = map.get("dimension");
                String keyword = map.get("keyword");
                sb.append(tr.remove(dimension, keyword));
            }
	        return sb.toString();
	}

}
