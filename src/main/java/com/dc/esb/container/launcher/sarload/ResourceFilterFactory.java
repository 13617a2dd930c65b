/*
 * Supplies resource filters and a static check for whether any ID of one type appears in any entry
 * of a nested resource map.
 */
package com.dc.esb.container.launcher.sarload;

import com.dc.esb.container.launcher.sarload.impl.ResourceFilterImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceFilterFactory {

	public static IResourceFilter filter = null;
	/**
	 * Returns a new ResourceFilterImpl on each call.
	 */
	public static IResourceFilter getFilter(){
		return new ResourceFilterImpl();
	}
	
	/**
	 * For example, type service.buss with IDs [a, b] and dest {x: {service.buss: [b]}} returns
	 * true on the first match; entries lacking that type are skipped.
	 */
	public static boolean compare(String resourceType, List<String> resourceIDs, Map<String, Map<String, List<String>>> dest){
		Set<String> keySet = dest.keySet();
		for(String resourceID:resourceIDs)
		for (String el : keySet) {
			List<String> destList = dest.get(el).get(resourceType);
			if(destList==null)continue;
			boolean result = destList.contains(resourceID);
			if(result)return true;
		}
		return false;
	}
}
