package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.frame.IAdaptorFlowRaft;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of an adapter flow: the name of the service it runs and its attributes.
 */
public class AdaptorFlowRaft implements IAdaptorFlowRaft {

	private String name;

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public String toString() {
		return name + attributes;
	}
}
