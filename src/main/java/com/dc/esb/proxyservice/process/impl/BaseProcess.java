package com.dc.esb.proxyservice.process.impl;

import com.dc.esb.proxyservice.process.Process;

/**
 * 处理步骤的公共部分：步骤标识
 */
public abstract class BaseProcess implements Process {

	/**
	 * Set only by subclasses. getId returns null until one does.
	 */
	protected String id;

	public String getId() {
		return id;
	}
}
