package com.zalneno.dcflexwork.studio.node.mapping;

/**
 * 映射树节点的用户对象: 显示名称与其数据(根节点为 "schema", 字段为 IMetadata)
 */
public class DataPack {
	private String name;
	private Object object;

	public DataPack(String name, Object obj) {
		this.name = name;
		this.object = obj;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * Trees display this name, and getPathName joins these names into mapping paths.
	 */
	public String toString() {
		return name;
	}
}
