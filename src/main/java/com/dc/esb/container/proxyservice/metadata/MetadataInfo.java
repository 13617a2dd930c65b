/*
 * Holds one service's switch fields, each mapped to the script text that MetadataManager builds
 * for it; adding an existing field replaces its script.
 */
package com.dc.esb.container.proxyservice.metadata;

import java.util.HashMap;
import java.util.Map;

public class MetadataInfo {
	private Map<String, String> switchfields = new HashMap<String, String>();
	public MetadataInfo() {
	}
	
	public void add(String switchfield, String function) {
		switchfields.put(switchfield, function);
	}
	
	public Map<String, String> getSwitchFields() {
		return switchfields;
	}
	
}
