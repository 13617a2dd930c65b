/*
 * Names one step of a flow and holds its attributes by key. ATTR_FORCEDEXEC is one such key.
 */
package com.dc.esb.container.core.frame;

public interface IAdaptorFlowRaft {
	/**
	 * 属性名常量列表
	 */
	String ATTR_FORCEDEXEC = "forcedExec";

	/**
	 * 设置节点步骤对应服务的名称
	 */
	public void setName(String name);

	/**
	 * 返回该节点步骤的名称
	 */
	public String getName();

	/**
	 * 设置节点属性
	 */
	public void setAttribute(String key, Object value);

	/**
	 * 返回该节点步骤的属性
	 */
	public Object getAttribute(String key);
}
