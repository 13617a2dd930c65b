/*
 * Removes journal classifications listed in the bean as a List of maps, each giving "name" and
 * "location". The replies of all removals are returned joined in list order with no separator.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.JournalClassifyResource;

import java.util.List;
import java.util.Map;

public class DelJournalClassifyOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		List<Map<String, String>> reqList =(List) bean;
        JournalClassifyResource jcr = new JournalClassifyResource();
        StringBuffer sb = new StringBuffer("");
        for(Map<String, String> map : reqList) {
        	
        	String name = map.get("name");
        	String location = map.get("location");
            sb.append(jcr.remove(name, location));
        }
		return sb.toString();
	}

}
