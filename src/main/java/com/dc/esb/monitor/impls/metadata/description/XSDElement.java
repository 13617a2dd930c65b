/*
 * Schema file of a service description, which the parser tags with type in, out or common, plus an
 * optional map of related files.
 */
package com.dc.esb.monitor.impls.metadata.description;

import java.util.Map;

public class XSDElement extends BaseElement {

	private String type;
	private Map<String, byte[]> ele;

	public Map<String, byte[]> getRelation() {
		return ele;
	}

	public void setRelation(Map<String, byte[]> xsd) {
		this.ele = xsd;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
