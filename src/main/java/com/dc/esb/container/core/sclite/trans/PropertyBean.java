package com.dc.esb.container.core.sclite.trans;

/**
 * One named context property with its value, kind and the call depth at which it was set.
 */
public class PropertyBean {

	private String name;

	private String value;

	private PropertyType type;

	private int depth;

	public PropertyBean(String name, String value, PropertyType type, int depth) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.depth = depth;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public PropertyType getType() {
		return type;
	}

	public int getDepth() {
		return depth;
	}

	public String toString() {
		return value;
	}
}
