package com.zalneno.dcflexwork.studio.node.dynamic;

/**
 * 节点的一个动态属性: 属性名、描述文字与属性值
 */
public class DynamicNodeInfo {
	/**
	 * All three start as null until their setters are called.
	 */
	private String name;
	private String text;
	private String propertyValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
